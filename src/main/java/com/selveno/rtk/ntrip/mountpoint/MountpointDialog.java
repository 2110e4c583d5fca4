/*
 * Dialog that downloads an NTRIP caster's source table, lists its stream entries and lets the user
 * search and pick one. onCreateView wires the views and calls fetchMountPointTable, which reads
 * host and port from default preferences and runs RequestTask off the UI thread. The task sends a
 * plain HTTP/1.0 GET over a socket, collects the reply until the end marker or end of stream, and
 * parses each STR line. onPostExecute copies the entries into mountpointList, which the search
 * filter reads, and a tap hands the chosen entry's four fields to the callback before closing.
 */
package com.selveno.rtk.ntrip.mountpoint;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.selveno.rtk.R;
import com.selveno.rtk.databinding.DialogMountpointBinding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.validator.routines.InetAddressValidator;

public class MountpointDialog extends DialogFragment {

    private DialogMountpointBinding binding;
    /**
     * Full unfiltered table. The adapter starts with this same object, but a search hands the
     * adapter a separate result list, so searching never removes entries from it.
     */
    private ArrayList<Mountpoint> mountpointList = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    private MountpointAdapter mountpointAdapter;
    private MountPointCallback callback;

    public static MountpointDialog newInstance() {
        return new MountpointDialog();
    }

    public interface MountPointCallback {
        void onMountPointClick(String identifier, String mountPoint, String country, String latLng);
    }

    public void setMountPointCallback(MountPointCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DialogMountpointBinding.inflate(inflater, container, false);
        View view = binding.getRoot();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        mountpointAdapter = new MountpointAdapter(mountpointList);

        binding.buttonCloseMountpoints.setOnClickListener(v -> dismiss());

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        binding.recyclerViewMountpointTable.setLayoutManager(gridLayoutManager);
        binding.recyclerViewMountpointTable.setItemAnimator(new DefaultItemAnimator());
        binding.recyclerViewMountpointTable.setAdapter(mountpointAdapter);

        // position indexes the adapter's current list, so after a search it selects from the
        // filtered results, not from mountpointList.
        mountpointAdapter.setOnItemClickListener((parent, itemView, position, id) -> {
            Mountpoint mountpoint = mountpointAdapter.getMountpointAt(position);

            // Pass the selected mountpoint to the callback
            if (callback != null) {
                String identifier = mountpoint.getIdentifier();
                String mountPoint = mountpoint.getMountPoint();
                String country = mountpoint.getCountry();
                String latLng = mountpoint.getLatLng();
                callback.onMountPointClick(identifier, mountPoint, country, latLng);
            }

            // The dialog closes on every tap, whether or not a callback was registered.
            dismiss();
        });

        binding.searchMountpoint.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterMountpoint(s);
                return true;
            }
        });

        fetchMountPointTable();
        return view;
    }

    /**
     * Case-insensitive substring match on identifier, mountpoint name and country, but not
     * coordinates. An empty query matches every entry and so restores the full list. For example,
     * the query "de" keeps an entry whose country is DEU.
     */
    private void filterMountpoint(String query) {
        ArrayList<Mountpoint> result = new ArrayList<>();

        for (Mountpoint mountpoint : mountpointList) {
            if (mountpoint.getIdentifier().toLowerCase().contains(query.toLowerCase())
                    || mountpoint.getMountPoint().toLowerCase().contains(query.toLowerCase())
                    || mountpoint.getCountry().toLowerCase().contains(query.toLowerCase())) {
                result.add(mountpoint);
            }
        }

        mountpointAdapter.setFilteredMountpoint(result);

        // This message reflects only the filter outcome; server failures are shown through
        // tvServerFail instead.
        if (result.isEmpty()) {
            binding.tvNoMountpoint.setVisibility(View.VISIBLE);
        } else {
            binding.tvNoMountpoint.setVisibility(View.GONE);
        }
    }

    /**
     * Bare GET for the caster root, which an NTRIP caster answers with its source table. The
     * trailing empty line ends the header block.
     */
    private String buildRequestSentence() {
        return "GET / HTTP/1.0\r\n" +
                "User-Agent: NTRIP Client\r\n" +
                "Accept: */*\r\n" +
                "Connection: close\r\n" +
                "\r\n";
    }

    /**
     * Returns the number of bytes placed in buffer, or -1 at end of stream. A read waiting longer
     * than the socket timeout throws SocketTimeoutException, which is an IOException.
     */
    private synchronized int readFromHost(Socket socket, byte[] buffer) throws IOException {
        return socket.getInputStream().read(buffer, 0, buffer.length);
    }

    private void fetchMountPointTable() {
        // Shows the spinner and hides both the list and the empty-result message until
        // onPostExecute decides what to show.
        binding.progressLoadMountpoint.setVisibility(View.VISIBLE);
        binding.recyclerViewMountpointTable.setVisibility(View.GONE);
        binding.tvNoMountpoint.setVisibility(View.GONE);

        String host = sharedPreferences.getString("ntrip_host", "203.0.113.17");
        // The port is stored as a string preference and must parse as an integer; it defaults to
        // 2101.
        int port = Integer.parseInt(sharedPreferences.getString("ntrip_port", "2101"));
        binding.tvServer.setText(host + ":" + port);
        // Host and port travel to the task as strings, so doInBackground parses the port again.
        new RequestTask().execute(host, String.valueOf(port));
    }

    /**
     * Performs the network exchange on a background thread and returns an error message, or an
     * empty string on success. onPostExecute then runs on the UI thread.
     */
    private class RequestTask extends AsyncTask<String, Void, String> {
        /** Filled in the background and handed to mountpointList on the UI thread. */
        private final ArrayList<Mountpoint> loadedMountpoints = new ArrayList<>();

        @Override
        protected String doInBackground(String... strings) {
            String host = strings[0];
            int port = Integer.parseInt(strings[1]);

            try (Socket socket = new Socket()) {
                InetAddressValidator validator = InetAddressValidator.getInstance();
                // Resolves the host, resolves its canonical name again, and takes the first
                // address the validator accepts as IPv4. A host with only IPv6 addresses ends with
                // the no-host message instead of a connection.
                InetAddress address = InetAddress.getByName(host);
                String canonicalHostName = address.getCanonicalHostName();
                InetAddress[] addresses = InetAddress.getAllByName(canonicalHostName);

                InetSocketAddress inetSocketAddress = null;
                for (InetAddress a : addresses) {
                    if (validator.isValidInet4Address(a.getHostAddress())) {
                        inetSocketAddress = new InetSocketAddress(a.getHostAddress(), port);
                        break;
                    }
                }

                if (inetSocketAddress == null) {
                    return "Kein gültiger IPv4-Host gefunden";
                }

                // 5000 ms bounds the connect. setSoTimeout then makes each later read give up
                // after 5000 ms with an IOException caught below.
                socket.connect(inetSocketAddress, 5000);
                socket.setSoTimeout(5000);
                final OutputStream out = socket.getOutputStream();

                final String sentence = buildRequestSentence();
                // ISO-8859-1 maps each character of the ASCII request to exactly one byte.
                out.write(sentence.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int count = 0;
                final byte[] data = new byte[4096];
                // Reads chunks of up to 4096 bytes until end of stream or until a chunk contains
                // ENDSOURCETABLE. The marker is tested within each chunk on its own, and that
                // chunk is written to buffer before the loop breaks, so its data is kept.
                while (count != -1) {
                    count = readFromHost(socket, data);
                    if (count != -1) {
                        String chunk = new String(data, 0, count);
                        buffer.write(data, 0, count);
                        if (chunk.contains("ENDSOURCETABLE")) {
                            break;
                        }
                    }
                }

                // The whole reply, HTTP headers included, is split on CRLF; only lines starting
                // with STR; are used.
                String[] lines = buffer.toString().split("\r\n");
                for (String line : lines) {
                    if (line.startsWith("STR;")) {
                        // The limit of 19 keeps anything after the 18th semicolon inside the last
                        // part. parts.length > 10 makes index 10 safe to read, and shorter lines
                        // are skipped silently. For example, in STR;MP1;Town;RTCM
                        // 3;f;2;GPS;Net;DEU;52.5;13.4;... parts[1] is MP1, parts[2] is Town,
                        // parts[8] is DEU, and latLng becomes "52.5, 13.4".
                        String[] parts = line.split(";", 19); // Split into maximum 19 parts
                        if (parts.length > 10) {
                            String identifier = parts[2]; // Identifier
                            String mountPoint = parts[1]; // Mountpoint
                            String country = parts[8]; // Country
                            String latLng = parts[9] + ", " + parts[10]; // LatLng
                            loadedMountpoints.add(new Mountpoint(identifier, mountPoint, country, latLng));
                        }
                    }
                }

                // A reply read without error but holding no usable STR line gets its own message.
                if (loadedMountpoints.isEmpty()) {
                    return "Keine Mountpoints gefunden";
                }

                // The empty string signals success; onPostExecute shows the message only when no
                // entries were loaded.
                return "";
            } catch (IOException e) {
                // Unknown-host, connect, timeout and read failures all end here before any line is
                // parsed, so loadedMountpoints stays empty and this message is shown.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            binding.progressLoadMountpoint.setVisibility(View.GONE);
            // Refills the existing mountpointList object instead of replacing it, since the
            // adapter was built with that object. Clearing first keeps a reload from duplicating
            // entries.
            mountpointList.clear();
            mountpointList.addAll(loadedMountpoints);
            // A search typed while the table loaded applies to the loaded entries.
            if (!mountpointList.isEmpty()) filterMountpoint(binding.searchMountpoint.getQuery().toString());
            // Needed because the list was filled without notifying the adapter.
            mountpointAdapter.notifyDataSetChanged();

            // On failure the recycler stays hidden, as fetchMountPointTable left it, and the error
            // text takes its place.
            if (!mountpointList.isEmpty()) {
                binding.recyclerViewMountpointTable.setVisibility(View.VISIBLE);
                binding.tvServerFail.setVisibility(View.GONE);
            } else {
                binding.tvServerFail.setVisibility(View.VISIBLE);
                binding.tvServerFail.setText(errorMessage);
            }
        }
    }

}
