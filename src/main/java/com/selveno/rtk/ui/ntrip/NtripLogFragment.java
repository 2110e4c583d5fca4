/*
 * Shows the repository's NTRIP log lines as a single text block and keeps it scrolled to the
 * newest line. The observer is tied to the view lifecycle, so updates stop when the view is
 * destroyed.
 */
package com.selveno.rtk.ui.ntrip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;

import java.util.List;

public class NtripLogFragment extends Fragment {

    private TextView logView;
    private ScrollView logScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ntrip_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logView = view.findViewById(R.id.logView);
        logScrollView = view.findViewById(R.id.logScrollView);

        RtkRepository.getInstance().getNtripLog().observe(getViewLifecycleOwner(), this::updateLog);
    }

    private void updateLog(List<String> lines) {
        // Each update replaces the whole text; an empty list leaves the view blank.
        logView.setText(String.join("\n", lines));
        // The scroll is posted so it runs after the new text has been laid out; scrolling right
        // away would use the old height and stop short of the last line.
        logScrollView.post(() -> logScrollView.fullScroll(View.FOCUS_DOWN));
    }
}
