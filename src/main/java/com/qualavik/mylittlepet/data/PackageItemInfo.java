/*
 * Describes a purchasable package: item id, cookie and spin amounts, pet id, original and current
 * price, and a percent string. It is parsed from a slash-separated purchase id, saved to and
 * restored from a Bundle under a caller-given key prefix, and sent through a Parcel with a version
 * tag so parcels written without percent still read. The current price is not in the purchase id
 * and is filled in through setPrice.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PackageItemInfo implements Parcelable {
	String itemId;
	int cookie;
	int spin;
	String petId;
	String orgPrice;
	String price;
	String percent;
	
	/**
	 * Keys match saveInstanceState, so both must use the same prefix; a missing int key gives 0.
	 */
	public PackageItemInfo(Bundle data, String prefix) {
		itemId = data.getString(prefix + "itemId");
		cookie = data.getInt(prefix + "cookie");
		spin = data.getInt(prefix + "spin");
		petId = data.getString(prefix + "petId");
		orgPrice = data.getString(prefix + "orgPrice");
		price = data.getString(prefix + "price");
		percent = data.getString(prefix + "percent");
	}

	protected PackageItemInfo(Parcel parcel) {
		int ver = 0;
		String id = parcel.readString();
		// A first string starting with v is a version tag such as v1 and the item id follows it;
		// otherwise that string is the item id, ver stays 0, and percent is not read and stays
		// null.
		if (id.startsWith("v")) {
			ver = Integer.valueOf(id.substring(1));
			itemId = parcel.readString();
		} else {
			itemId = id;
		}

		cookie = parcel.readInt();
		spin = parcel.readInt();
		petId = parcel.readString();
		orgPrice = parcel.readString();
		price = parcel.readString();
		if (ver >= 1)
			percent = parcel.readString();
	}
	
	public PackageItemInfo(String iapId) {
		// For example gem10/100/5/pet01/1.99/20 gives item gem10, cookie 100, spin 5, pet pet01,
		// original price 1.99 and percent 20; fewer than five parts throw, and a missing sixth
		// part gives an empty percent.
		String[] splits = iapId.split("/");
		itemId = splits[0];
		cookie = Integer.valueOf(splits[1]);
		spin = Integer.valueOf(splits[2]);
		petId = splits[3];
		orgPrice = splits[4];
		percent = (splits.length > 5) ? splits[5] : "";
	}

	@Override
	public int describeContents() { return 0; }

	public int getCookie() { return cookie; }

	public String getItemId() { return itemId; }

	public String getOrgPrice() { return orgPrice; }

	public String getPercent() { return percent; }

	public String getPetId() { return petId; }

	public String getPrice() { return price; }

	public int getSpin() { return spin; }

	public void saveInstanceState(Bundle data, String prefix) {
		data.putString(prefix + "itemId", itemId);
		data.putInt(prefix + "cookie", cookie);
		data.putInt(prefix + "spin", spin);
		data.putString(prefix + "petId", petId);
		data.putString(prefix + "orgPrice", orgPrice);
		data.putString(prefix + "price", price);
		data.putString(prefix + "percent", percent);
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString("v1");
		dest.writeString(itemId);
		dest.writeInt(cookie);
		dest.writeInt(spin);
		dest.writeString(petId);
		dest.writeString(orgPrice);
		dest.writeString(price);
		dest.writeString(percent);
	}
	
	public static final Creator<PackageItemInfo> CREATOR = new Creator<PackageItemInfo>() {
		@Override
		public PackageItemInfo createFromParcel(Parcel in) {
			return new PackageItemInfo(in);
		}

		@Override
		public PackageItemInfo[] newArray(int size) {
			return new PackageItemInfo[size];
		}
	};
}
