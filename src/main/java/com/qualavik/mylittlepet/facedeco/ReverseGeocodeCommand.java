package com.qualavik.mylittlepet.facedeco;

import android.location.Address;
import android.location.Geocoder;

import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;

import java.io.IOException;
import java.util.List;

/**
 * 사진의 위도/경도로 장소 이름을 구한다. 실패하면 getErrorCode() != 0.
 */
public class ReverseGeocodeCommand extends BackgroundCommand {
    double latitude;
    double longitude;
    String placeName;

    public ReverseGeocodeCommand(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPlaceName() {
        return placeName;
    }

    @Override
    public void handleCommand() {
        resultCode = -1;
        if (!Geocoder.isPresent())
            return;
        try {
            List<Address> list = new Geocoder(AppEnvironment.getInstance().getContext()).getFromLocation(latitude, longitude, 1);
            if (list != null && list.size() > 0) {
                Address address = list.get(0);
                placeName = address.getFeatureName() != null ? address.getFeatureName() : address.getLocality();
                if (placeName != null)
                    resultCode = 0;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
