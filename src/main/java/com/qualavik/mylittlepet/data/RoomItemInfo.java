/*
 * Describes one item placed in a room: its id, position, facing, draw order, optional data string,
 * and a category derived from the item id. It round-trips through a versioned Parcel and through a
 * slash-separated text form, and writeToStringBuffer produces what the (roomNo, param) constructor
 * parses. itemCategory is never stored; each constructor or parcel read recomputes it from itemId
 * via ItemInfo.
 */
package com.qualavik.mylittlepet.data;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RoomItemInfo extends IdObject {
	protected int roomNo;
	protected String itemId;
	protected float posX;
	protected float posY;
	protected int zOrder;
	ObjControlBase.PetDirection direction;
	protected String itemData;
	ItemInfo.ItemCategory itemCategory = null;

	public RoomItemInfo(Parcel p) {
		super(p);
		// Field initializers run only after super(p) returns, and they reset itemCategory to null,
		// so it is derived again here.
		this.itemCategory = ItemInfo.getItemCategoryFromUid(itemId);
	}
	/**
	 * Copies source by marshalling it to bytes and reading those bytes back through readFromParcel
	 * into this object.
	 */
	public RoomItemInfo(RoomItemInfo source) {
		Parcel p = Parcel.obtain();
		source.writeToParcel(p, 0);
		byte[] bytes = p.marshall();
		p.recycle();
		p = Parcel.obtain();
		p.unmarshall(bytes, 0, bytes.length);
		readFromParcel(p);
		p.recycle();
	}
	/**
	 * Parses "objId/itemId/x/y/direction/z/data", e.g. "7/itm/1.5/2.0/1/3/ " gives direction
	 * values()[1] and null data. Fewer than two parts throws; any failure in the later parts
	 * resets position, direction, zOrder and data to defaults, so "7/itm/1.5" ends at 0,0 facing
	 * Left.
	 */
	public RoomItemInfo(int roomNo, String param) {
		this.roomNo = roomNo;
		String[] paramList = param.split("\\/");
		this.objId = paramList[0];
		this.itemId = paramList[1];
		this.itemCategory = ItemInfo.getItemCategoryFromUid(itemId);
		try {
			this.posX = Float.valueOf(paramList[2]);
			this.posY = Float.valueOf(paramList[3]);
			this.direction = ObjControlBase.PetDirection.values()[Integer.valueOf(paramList[4])];
			this.zOrder = Integer.valueOf(paramList[5]);
			this.itemData = paramList[6];
			// A single space is the placeholder writeToStringBuffer writes for null data; any
			// other data is URL-decoded.
			if((this.itemData != null) && ((this.itemData.length() == 0) || this.itemData.equals(" "))) {
				this.itemData = null;
			} else {
				this.itemData = URLDecoder.decode(this.itemData, "utf-8");
			}
		}catch(Throwable e) {
			this.posX = 0;
			this.posY = 0;
			this.direction = ObjControlBase.PetDirection.Left;
			this.zOrder = 0;
			this.itemData = null;
		}
	}

	/**
	 * Creates an item with no objId, which writeToStringBuffer writes as "0".
	 */
	public RoomItemInfo(int roomNo, String itemId, float posX, float posY, int zOrder) {
		objId = null;
		this.roomNo = roomNo;
		this.itemId = itemId;
		this.itemCategory = ItemInfo.getItemCategoryFromUid(itemId);
		this.posX = posX;
		this.posY = posY;
		direction = ObjControlBase.PetDirection.Left;
		this.zOrder = zOrder;
	}
	public void setObjId(String objId) {
		this.objId = objId;
	}
	public void setRoomNo(int no) {
		roomNo = no;
	}
	public void setPosXY(float x, float y) {
		posX = x;
		posY = y;
	}
	public void setPosition(PointF pos, ObjControlBase.PetDirection dir) {
		posX = pos.x;
		posY = pos.y;
		direction = dir;
	}
	public void setDirection(ObjControlBase.PetDirection dir) {
		direction = dir;
	}
	public void setZOrder(int z) {
		zOrder = z;
	}

	public void setItemData(String data) {
		this.itemData = data;
	}

	@Override
	protected String getIdKey() {
		return "itemUid";
	}
	public String getItemId() {
		return itemId;
	}
	public int getRoomNo() {
		return roomNo;
	}
	public float getPosX() {
		return posX;
	}
	public float getPosY() {
		return posY;
	}
	public ObjControlBase.PetDirection getDirection() {
		return direction;
	}
	public int getZOrder() {
		return zOrder;
	}
	public boolean isWallpaper() {
		return itemCategory == ItemInfo.ItemCategory.Wallpaper;
	}
	public boolean isFloor() {
		return itemCategory == ItemInfo.ItemCategory.Floor;
	}

	public String getItemData() {
		return itemData;
	}

	@Override
	protected void readFromParcel(Parcel p) {
		super.readFromParcel(p);
		// Version 1 data has no itemData; writeToParcel always writes version 2.
		int ver = p.readInt();
		this.itemId = p.readString();
		this.posX = p.readFloat();
		this.posY = p.readFloat();
		this.direction = ObjControlBase.PetDirection.values()[p.readInt()];
		this.zOrder = p.readInt();
		this.itemCategory = ItemInfo.getItemCategoryFromUid(itemId);
		this.roomNo = p.readInt();
		if(ver > 1) {
			this.itemData = p.readString();
		}
	}
	
	@Override
	public void writeToParcel(Parcel p, int flag) {
		super.writeToParcel(p, flag);
		p.writeInt(2);
		p.writeString(this.itemId);
		p.writeFloat(this.posX);
		p.writeFloat(this.posY);
		// Any direction other than Left is written as 1 and is read back as values()[1].
		p.writeInt(this.direction == ObjControlBase.PetDirection.Left ? 0 : 1);
		p.writeInt(this.zOrder);
		p.writeInt(this.roomNo);
		p.writeString(this.itemData);
	}
	
	/**
	 * With useId it writes only "objId/itemId"; otherwise it writes the full form the string
	 * constructor parses. Data starting with "file:" is not inlined: the item is added to
	 * allImageInfo and referenced as img_ followed by the new list size, so the first such item
	 * becomes img_1.
	 */
	public void writeToStringBuffer(StringBuffer sb, boolean useId, ArrayList<RoomItemInfo> allImageInfo) {
		if(objId == null)
			sb.append("0");
		else
			sb.append(objId);
		sb.append('/');
		sb.append(itemId);
		if(!useId) {
			sb.append('/');
			sb.append(posX);
			sb.append('/');
			sb.append(posY);
			sb.append('/');
			sb.append(direction == ObjControlBase.PetDirection.Left ? 0 : 1);
			sb.append('/');
			sb.append(zOrder);
			sb.append('/');
			if(itemData == null) {
				sb.append(" ");
			} else if(itemData.startsWith("file:")) {
				allImageInfo.add(this);
				sb.append("img_");
				sb.append(allImageInfo.size());
			} else {
				try {
					sb.append(URLEncoder.encode(itemData, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {  
        public RoomItemInfo createFromParcel(Parcel in) {  
            return new RoomItemInfo(in);
        }  
        public RoomItemInfo[] newArray(int size) {  
            return new RoomItemInfo[size];  
        }  
    };  		
	
}
