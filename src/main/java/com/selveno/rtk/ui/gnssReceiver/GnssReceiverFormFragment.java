/*
 * Builds the form that creates or edits one stored GNSS receiver, choosing the mode from an
 * optional "gnssReceiverId" argument. onViewCreated runs a fixed sequence: bind views, attach
 * dropdown adapters, prefill fields, wire buttons, then focus the name field for new entries.
 * Dropdowns show display entries from string arrays, and the resolve helpers map the chosen text
 * back to enum values by matching index, with a default when nothing matches. Save and delete go
 * through GnssReceiverStorage; if the target is the active receiver in RtkRepository, they first
 * stop its connection through MainActivity's service and clear the active id.
 */
package com.selveno.rtk.ui.gnssReceiver;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.helper.NoFilterArrayAdapter;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverModelDetector;
import com.selveno.rtk.service.GnssReceiverStorage;
import com.selveno.rtk.service.GnssReceiverType;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtklib.enums.LocationSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Formulario de alta/edicion de un GNSS receiver.
 *
 * <p>Modo por argumento {@code gnssReceiverId}:
 * <ul><li>null/ausente: alta nueva -> se pre-rellenan los defaults
 *         (type/baudrate/locationSource/antennaHeight) y al guardar se crea un {@link GnssReceiver} fresco.</li>
 *     <li>presente: edicion -> se carga el receiver y se pre-rellenan los campos; se muestra el
 *         boton Borrar.</li></ul>
 *
 * <p>Selectores: tipo GNSS, velocidad en baudios, altura de antena y fuente de posicion.
 * La velocidad se oculta para {@code INTERNAL_GNSS_RECEIVER}.
 *
 * <p>Al guardar o borrar el receiver activo se para su conexion usando el servicio conectado
 * (via MainActivity).
 */
public class GnssReceiverFormFragment extends Fragment {

    /**
     * Created in onViewCreated from the fragment context and used by prefill, save and delete, so
     * it must exist before any of them run.
     */
    private GnssReceiverStorage storage;
    /** null => alta nueva. */
    private String editingGnssReceiverId;

    /**
     * These view references are set only in bindViews and read by every later step, so bindViews
     * must run before dropdown setup, prefill and button wiring.
     */
    private TextInputLayout nameLayout;
    private TextInputLayout baudrateLayout;
    private TextInputEditText inputName;
    private AutoCompleteTextView inputGnssReceiverType;
    private AutoCompleteTextView inputBaudrate;
    private TextInputEditText inputAntennaHeight;
    private AutoCompleteTextView inputLocationSource;
    private MaterialButton buttonDeleteReceiver;
    private MaterialButton buttonSaveReceiver;
    private MaterialButton buttonCancelReceiver;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gnss_receiver_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storage = new GnssReceiverStorage(requireContext());
        // Missing arguments and a missing key both leave the id null, which puts the whole
        // fragment in new-receiver mode.
        editingGnssReceiverId = getArguments() != null
                ? getArguments().getString("gnssReceiverId")
                : null;

        // Prefill comes after setupDropdowns so the text it writes matches entries the adapters
        // already hold.
        bindViews(view);
        setupDropdowns();
        prefillIfEditing();
        setupButtons(view);
        requestNameFocusIfNew();
    }

    /**
     * Solo en alta enfoca el campo Name y abre el teclado. El post() espera al ciclo de layout
     * para que el IME ya sea valido cuando se fuerza la apertura.
     */
    private void requestNameFocusIfNew() {
        if (editingGnssReceiverId != null) return;
        inputName.requestFocus();
        inputName.post(() -> {
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // The system service lookup can return null, and in that case the keyboard is simply
            // not shown.
            if (imm != null) {
                imm.showSoftInput(inputName, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void bindViews(View v) {
        nameLayout = v.findViewById(R.id.nameLayout);
        inputName = v.findViewById(R.id.inputName);
        inputGnssReceiverType = v.findViewById(R.id.inputGnssReceiverType);
        baudrateLayout = v.findViewById(R.id.baudrateLayout);
        inputBaudrate = v.findViewById(R.id.inputBaudrate);
        inputAntennaHeight = v.findViewById(R.id.inputAntennaHeight);
        inputLocationSource = v.findViewById(R.id.inputLocationSource);
        buttonDeleteReceiver = v.findViewById(R.id.buttonDeleteReceiver);
        buttonSaveReceiver = v.findViewById(R.id.buttonSaveReceiver);
        buttonCancelReceiver = v.findViewById(R.id.buttonCancelReceiver);

        // Clears an error left by a failed save as soon as the user types, and checks first so
        // setError is not called on every keystroke.
        inputName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameLayout.getError() != null) {
                    nameLayout.setError(null);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void setupDropdowns() {
        String[] typeEntries = filteredDeviceEntries();
        String[] typeValues = filteredDeviceValues();
        inputGnssReceiverType.setAdapter(new NoFilterArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, typeEntries));
        // Baudrate visibility is re-checked only when a type is picked from the list, and prefill
        // triggers the same check itself.
        inputGnssReceiverType.setOnItemClickListener((parent, view, position, id) -> updateBaudrateVisibility());

        String[] baudEntries = getResources().getStringArray(R.array.baudrate_entries);
        inputBaudrate.setAdapter(new NoFilterArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, baudEntries));

        String[] locEntries = getResources().getStringArray(R.array.location_source_entries);
        getResources().getStringArray(R.array.location_source_values);
        inputLocationSource.setAdapter(new NoFilterArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, locEntries));
    }

    /**
     * Tipos ofrecibles en esta pantalla = INTERNAL_GNSS_RECEIVER (siempre) +
     * el modelo detectado en el dispositivo actual.
     */
    private String[] filteredDeviceEntries() {
        // Entries and values are matched by position, so both arrays must list the same types in
        // the same order. GnssReceiverType.valueOf throws if a value string names no constant.
        String[] allEntries = getResources().getStringArray(R.array.gnss_receiver_entries);
        String[] allValues = getResources().getStringArray(R.array.gnss_receiver_values);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < allValues.length; i++) {
            if (isAllowedForThisDevice(GnssReceiverType.valueOf(allValues[i]))) {
                out.add(allEntries[i]);
            }
        }
        return out.toArray(new String[]{});
    }

    /**
     * Applies the same filter as filteredDeviceEntries to the values array, so both results keep
     * the same order and length.
     */
    private String[] filteredDeviceValues() {
        String[] allValues = getResources().getStringArray(R.array.gnss_receiver_values);
        List<String> out = new ArrayList<>();
        for (String v : allValues) {
            if (isAllowedForThisDevice(GnssReceiverType.valueOf(v))) {
                out.add(v);
            }
        }
        return out.toArray(new String[]{});
    }

    private boolean isAllowedForThisDevice(GnssReceiverType type) {
        if (type == GnssReceiverType.INTERNAL_GNSS_RECEIVER) return true;
        // A non-internal type is offered only when it equals the one model the detector reports
        // for this device.
        return type == GnssReceiverModelDetector.detect();
    }

    private void updateBaudrateVisibility() {
        // The type is resolved from the displayed text, so the check covers both prefilled and
        // user-picked values.
        boolean isInternal = resolveGnssReceiverType() == GnssReceiverType.INTERNAL_GNSS_RECEIVER;
        baudrateLayout.setVisibility(isInternal ? View.GONE : View.VISIBLE);
    }

    private void prefillIfEditing() {
        if (editingGnssReceiverId == null) {
            // Alta: elegir por defecto un tipo permitido en este dispositivo.
            String[] allowedTypes = filteredDeviceEntries();
            // Passing false to setText skips dropdown filtering. If no types are allowed, the text
            // is empty and later resolves to the fallback type.
            inputGnssReceiverType.setText(allowedTypes.length > 0 ? allowedTypes[0] : "", false);
            inputBaudrate.setText(getResources().getStringArray(R.array.baudrate_entries)[0], false);
            inputLocationSource.setText(getResources().getStringArray(R.array.location_source_entries)[0], false);
            // A new receiver starts with antenna height zero and with the first baudrate and
            // location source entries.
            inputAntennaHeight.setText("0");
            updateBaudrateVisibility();
            buttonDeleteReceiver.setVisibility(View.GONE);
            return;
        }

        GnssReceiver gnssReceiver = storage.getById(editingGnssReceiverId);
        // If the stored receiver no longer exists, the fields stay empty and the delete button
        // keeps its layout visibility.
        if (gnssReceiver == null) return;

        inputName.setText(gnssReceiver.getName());
        inputGnssReceiverType.setText(displayNameFor(
                R.array.gnss_receiver_entries, R.array.gnss_receiver_values,
                gnssReceiver.getGnssReceiverType().name()), false);
        // The stored integer is written as plain text, so it is shown even when it is not one of
        // the baudrate entries.
        inputBaudrate.setText(String.valueOf(gnssReceiver.getBaudrate()), false);
        inputAntennaHeight.setText(String.valueOf(gnssReceiver.getAntennaHeight()));
        inputLocationSource.setText(displayNameFor(
                R.array.location_source_entries, R.array.location_source_values,
                gnssReceiver.getLocationSource().name()), false);
        updateBaudrateVisibility();
        buttonDeleteReceiver.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the entry at the index where the value appears. For example, a value at index 2 of
     * the values array yields entries[2]. An unknown value falls back to the first entry.
     */
    private String displayNameFor(int entriesRes, int valuesRes, String value) {
        String[] entries = getResources().getStringArray(entriesRes);
        String[] values = getResources().getStringArray(valuesRes);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return entries[i];
        }
        return entries[0];
    }

    private void setupButtons(View root) {
        // Cancel pops only this screen and leaves storage untouched.
        buttonCancelReceiver.setOnClickListener(v ->
                Navigation.findNavController(root).popBackStack());

        buttonSaveReceiver.setOnClickListener(v -> {
            // Because the name is trimmed, a name made only of spaces counts as empty and is
            // rejected.
            String name = inputName.getText().toString().trim();
            if (name.isEmpty()) {
                nameLayout.setError("Name is required");
                inputName.requestFocus();
                return;
            }
            nameLayout.setError(null);

            // En edicion arranca del receiver guardado; en alta crea uno nuevo.
            GnssReceiver gnssReceiver = (editingGnssReceiverId != null)
                    ? storage.getById(editingGnssReceiverId)
                    : new GnssReceiver();
            // In edit mode, a receiver removed in the meantime comes back as null, so a blank
            // receiver is used instead.
            if (gnssReceiver == null) gnssReceiver = new GnssReceiver();

            // Si se edita el receiver activo, parar su conexion antes de cambiar la config.
            if (editingGnssReceiverId != null &&
                    editingGnssReceiverId.equals(RtkRepository.getInstance().getActiveGnssReceiverId().getValue())) {
                withService(RtkForegroundService::stopGnssReceiverConnection);
                RtkRepository.getInstance().setActiveGnssReceiverId(null);
            }

            gnssReceiver.setName(name);
            gnssReceiver.setGnssReceiverType(resolveGnssReceiverType());
            // Baudrate is parsed even for the internal type, whose field is hidden, so the hidden
            // field's text is what gets stored.
            gnssReceiver.setBaudrate(parseBaudrateSafe());
            gnssReceiver.setAntennaHeight(parseAntennaHeightSafe());
            gnssReceiver.setLocationSource(resolveLocationSource());

            storage.save(gnssReceiver);
            Navigation.findNavController(root).popBackStack();
        });

        // Without an id there is nothing to delete, and the click only navigates back.
        buttonDeleteReceiver.setOnClickListener(v -> {
            if (editingGnssReceiverId != null) {
                String active = RtkRepository.getInstance().getActiveGnssReceiverId().getValue();
                if (editingGnssReceiverId.equals(active)) {
                    withService(RtkForegroundService::stopGnssReceiverConnection);
                    RtkRepository.getInstance().setActiveGnssReceiverId(null);
                }
                storage.delete(editingGnssReceiverId);
            }
            // Pops back to the receiver list and keeps the list on screen, because inclusive is
            // false.
            Navigation.findNavController(root)
                    .popBackStack(R.id.gnssReceiverListFragment, false);
        });
    }

    /**
     * Maps the shown text to its type by index in the full, unfiltered arrays. Text that matches
     * no entry yields X6_PRO_GNSS_RECEIVER.
     */
    private GnssReceiverType resolveGnssReceiverType() {
        String selected = inputGnssReceiverType.getText().toString();
        String[] entries = getResources().getStringArray(R.array.gnss_receiver_entries);
        String[] values = getResources().getStringArray(R.array.gnss_receiver_values);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(selected)) return GnssReceiverType.valueOf(values[i]);
        }
        return GnssReceiverType.X6_PRO_GNSS_RECEIVER;
    }

    /**
     * Uses the same index lookup for the location source and defaults to GGA when the text matches
     * no entry.
     */
    private LocationSource resolveLocationSource() {
        String selected = inputLocationSource.getText().toString();
        String[] entries = getResources().getStringArray(R.array.location_source_entries);
        String[] values = getResources().getStringArray(R.array.location_source_values);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(selected)) return LocationSource.valueOf(values[i]);
        }
        return LocationSource.GGA;
    }

    /**
     * Parses the trimmed text, so " 115200 " gives 115200, while empty or non-numeric text such as
     * "abc" gives 38400.
     */
    private int parseBaudrateSafe() {
        try {
            return Integer.parseInt(inputBaudrate.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 38400;
        }
    }

    /**
     * Trimmed text such as "1.5" gives 1.5, while empty or non-numeric text gives 0.0.
     */
    private double parseAntennaHeightSafe() {
        try {
            return Double.parseDouble(inputAntennaHeight.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Returns null when the host activity is not MainActivity; withService checks for null in
     * either case.
     */
    private RtkForegroundService getService() {
        if (!(requireActivity() instanceof MainActivity)) return null;
        return ((MainActivity) requireActivity()).getService();
    }

    /**
     * Runs the action only when a service is available. With no service, the stop call is skipped
     * and callers still clear the active id.
     */
    private void withService(ServiceAction action) {
        RtkForegroundService service = getService();
        if (service != null) {
            action.run(service);
        }
    }

    /**
     * Callers pass method references such as RtkForegroundService::stopGnssReceiverConnection,
     * which run only through withService.
     */
    private interface ServiceAction {
        void run(RtkForegroundService service);
    }
}
