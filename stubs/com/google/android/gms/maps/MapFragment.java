// Stand-in for the Google map (not the real library): a fragment with a plain, empty view and one
// GoogleMap that draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout; the real fragment shows the map view.
        return new FrameLayout(getActivity());
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
