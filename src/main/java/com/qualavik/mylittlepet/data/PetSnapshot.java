/*
 * Plain holder pairing a time value with a scenario and the pet info for it.
 */
package com.qualavik.mylittlepet.data;

import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;

public class PetSnapshot {
	public long time;
	public Scenario scenario;
	public PetInfo petInfo;
}
