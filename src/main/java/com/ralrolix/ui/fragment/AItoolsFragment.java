/*
 * Shows the shared title-bar layout with a fixed title; it holds no state and adds nothing beyond
 * the inherited lifecycle.
 */
package com.ralrolix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrolix.R;

public class AItoolsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_title_bar, container, false);
        TextView title = view.findViewById(R.id.titleText);
        title.setText("AI工具");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
