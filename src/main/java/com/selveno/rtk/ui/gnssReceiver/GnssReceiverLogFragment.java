/*
 * Shows the repository's connection log as text, one entry per line, and scrolls to the newest
 * entry each time the log changes.
 */
package com.selveno.rtk.ui.gnssReceiver;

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

public class GnssReceiverLogFragment extends Fragment {

    private TextView logView;
    private ScrollView logScrollView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gnss_receiver_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logView = view.findViewById(R.id.logView);
        logScrollView = view.findViewById(R.id.logScrollView);

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // reattaches when the view is recreated.
        RtkRepository.getInstance().getConnectionLog().observe(getViewLifecycleOwner(), this::updateLog);
    }

    private void updateLog(List<String> logLines) {
        logView.setText(String.join("\n", logLines));
        // Posting defers the scroll until after the TextView is laid out with the new text, so it
        // reaches the real bottom.
        logScrollView.post(() -> logScrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }
}
