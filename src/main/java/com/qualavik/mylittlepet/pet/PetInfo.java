/*
 * Extends ObjInfo with a pet's species and gender, read from a JSON entry or a Parcel, and reports
 * the species as its target type.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import app.util.JsonUtils;

public class PetInfo extends ObjInfo  {

	String species;
	String gender;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public PetInfo createFromParcel(Parcel arg0) {
			return new PetInfo(arg0);
		}

		@Override
		public PetInfo[] newArray(int arg0) {
			return new PetInfo[arg0];
		}
	};

	public PetInfo(JSONObject jsonInfo) {
		super(jsonInfo);

		species = JsonUtils.getJsonString(jsonInfo, "species");
		gender = JsonUtils.getJsonString(jsonInfo, "gender");
	}	

	public PetInfo(Parcel source) {
		super(source);
	}

	/**
	 * Species and gender come after the superclass fields, in the same order writeToParcel appends
	 * them.
	 */
	@Override
	protected void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		species = source.readString();
		gender = source.readString();
	}	

	@Override
	public String targetType() {
		return species;
	}	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(species);
		dest.writeString(gender);
	}


	public String getGender() {
		return gender;
	}

	public String getSpecies() {
		return species;
	}
}
