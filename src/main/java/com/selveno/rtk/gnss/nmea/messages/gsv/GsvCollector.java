package com.selveno.rtk.gnss.nmea.messages.gsv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GsvCollector - Raccoglie dati da sentenze GSV e li organizza per costellazione.
 * Accumula informazioni fino al completamento di un ciclo (tutte le costellazioni).
 */
public class GsvCollector {

    private final Map<String, List<GsvMessage.SatelliteInfo>> satellitesByConstellation = new ConcurrentHashMap<>();
    private final Set<String> completedConstellations = Collections.synchronizedSet(new HashSet<>());

    // Costellazioni attese per considerare completo un ciclo
    private static final Set<String> KNOWN_CONSTELLATIONS = Set.of("GPS", "GALILEO", "GLONASS", "BEIDOU");

    /**
     * This is set at construction and by resetCycle() only. clear() does not restart it.
     */
    private long cycleStartTime = System.currentTimeMillis();

    /**
     * Aggiunge un messaggio GSV al collector.
     *
     * @param gsv Messaggio parsato
     */
    public synchronized void addGsvMessage(GsvMessage gsv) {
        if (gsv == null) return;

        // Satellites are appended without deduplication. A constellation whose sentences repeat
        // before resetCycle() or clear() is counted again.
        satellitesByConstellation.computeIfAbsent(gsv.getConstellation(), k -> new ArrayList<>())
                .addAll(gsv.getSatellites());

        // Se \u00E8 l'ultima sentenza della costellazione in questo ciclo, la segna come completata
        if (gsv.getMessageNumber() == gsv.getTotalMessages()) {
            // A constellation counts as complete on its last sentence, when messageNumber equals
            // totalMessages. Both default to 0 when unparsable, which also satisfies this.
            completedConstellations.add(gsv.getConstellation());
        }
    }

    /**
     * Rimuove una costellazione (es. non visibile).
     */
    public synchronized void removeConstellation(String constellation) {
        satellitesByConstellation.remove(constellation);
        completedConstellations.remove(constellation);
    }

    /**
     * Verifica se abbiamo ricevuto dati completi per tutte le costellazioni note.
     */
    public synchronized boolean isFullCycleComplete() {
        // Only GPS, GALILEO, GLONASS and BEIDOU are required. "UNKNOWN" or any other key neither
        // helps nor blocks completion.
        return completedConstellations.containsAll(KNOWN_CONSTELLATIONS);
    }

    /**
     * Reset per un nuovo ciclo.
     */
    public synchronized void resetCycle() {
        satellitesByConstellation.clear();
        completedConstellations.clear();
        // Only this reset restarts the timing shown in getConstellationSummary().
        cycleStartTime = System.currentTimeMillis();
    }

    /**
     * Restituisce il numero totale di satelliti in vista (tutte le costellazioni).
     */
    public synchronized int getTotalSatellitesInView() {
        return satellitesByConstellation.values().stream()
                .mapToInt(List::size)
                .sum();
    }

    /**
     * Restituisce tutti i satelliti raccolti nel ciclo attuale.
     */
    public synchronized List<GsvMessage.SatelliteInfo> getAllSatellites() {
        List<GsvMessage.SatelliteInfo> all = new ArrayList<>();
        for (List<GsvMessage.SatelliteInfo> satellites : satellitesByConstellation.values()) {
            all.addAll(satellites);
        }
        return all;
    }

    /**
     * Restituisce i satelliti raggruppati per costellazione.
     */
    public synchronized Map<String, List<GsvMessage.SatelliteInfo>> getSatellitesByConstellation() {
        // This is a shallow copy: the lists are shared with the collector, and later addGsvMessage
        // calls extend them.
        return new HashMap<>(satellitesByConstellation);
    }

    /**
     * Restituisce un summary dei satelliti per costellazione.
     */
    public synchronized String getConstellationSummary() {
        StringBuilder sb = new StringBuilder();
        int total = 0;
        for (Map.Entry<String, List<GsvMessage.SatelliteInfo>> entry : satellitesByConstellation.entrySet()) {
            int count = entry.getValue().size();
            sb.append(entry.getKey()).append("=").append(count).append(", ");
            total += count;
        }
        if (sb.length() > 2) sb.setLength(sb.length() - 2); // rimuove ", " finale
        sb.append(" \u2192 Total=").append(total);

        // Elapsed time is measured from construction or the last resetCycle(). For example, 1500
        // ms means the cycle started 1.5 s ago.
        long duration = System.currentTimeMillis() - cycleStartTime;
        sb.append(" (").append(duration).append(" ms)");
        return sb.toString();
    }

    /**
     * Pulisce tutto.
     */
    public synchronized void clear() {
        satellitesByConstellation.clear();
        // cycleStartTime is kept, so the summary duration keeps growing after clear().
        completedConstellations.clear();
    }
}
