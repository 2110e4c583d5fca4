package com.selveno.rtk.gnss.nmea.messages.gsa;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Raccoglie i satelliti pi\u00F9 recenti da pi\u00F9 messaggi GSA.
 * Mantiene la coerenza per riquadro mostrando i PRN e il tipo di fix aggiornati.
 */
public class GsaCollector {

    // Mappa: Constellation \u2192 Set di PRN usati
    private final Map<String, Set<Integer>> satellitesByConstellation = new ConcurrentHashMap<>();
    // Mappa: Constellation \u2192 FixType dell'ultimo GSA
    private final Map<String, Integer> fixTypeByConstellation = new ConcurrentHashMap<>();

    /**
     * Aggiunge i dati di un messaggio GSA.
     */
    public synchronized void addGsaMessage(GsaMessage message) {
        // A null message leaves the collected state unchanged.
        if (message == null) return;

        // Aggiorna satellitesByConstellation
        for (Map.Entry<String, List<Integer>> entry : message.getSatellitesByConstellation().entrySet()) {
            String constellation = entry.getKey();
            List<Integer> prns = entry.getValue();

            // PRNs are merged into a set, so a PRN repeated across messages counts once. Nothing
            // is removed until clear(), so a PRN stays counted after later messages stop listing
            // it.
            satellitesByConstellation.computeIfAbsent(constellation, k -> new HashSet<>());
            satellitesByConstellation.get(constellation).addAll(prns);

            // Aggiorna il fixType per questa costellazione
            fixTypeByConstellation.put(constellation, message.getFixType());
        }
    }

    /**
     * Restituisce il numero totale di satelliti in uso.
     */
    public synchronized int getTotalSatellitesInUse() {
        // This counts distinct PRNs per constellation, summed. It is 0 when nothing has been
        // collected.
        return satellitesByConstellation.values().stream().mapToInt(Set::size).sum();
    }

    /**
     * Restituisce un riepilogo dei satelliti in uso per costellazione.
     */
    public synchronized String getSummary() {
        StringBuilder sb = new StringBuilder();
        int total = 0;

        for (Map.Entry<String, Set<Integer>> entry : satellitesByConstellation.entrySet()) {
            int count = entry.getValue().size();
            sb.append(entry.getKey()).append("=")
                    .append(count).append(", ");
            total += count;
        }
        // This trims only when at least one entry was appended. With no entries the result is " →
        // Total=0".
        if (sb.length() > 2) sb.setLength(sb.length() - 2); // rimuove ", " finale

        sb.append(" \u2192 Total=").append(total);
        return sb.toString();
    }

    /**
     * Restituisce il fixType pi\u00F9 alto tra tutte le costellazioni.
     */
    public synchronized int getFixType() {
        // This takes the highest fix among constellations. With no data it returns 1, the same
        // value as an explicit no fix.
        return fixTypeByConstellation.values().stream()
                .mapToInt(Integer::intValue)
                .max()
                .orElse(1); // 1 = no fix
    }

    /**
     * Restituisce la mappa delle costellazioni con la lista di PRN in uso.
     */
    public synchronized Map<String, List<Integer>> getSatellitesByConstellation() {
        Map<String, List<Integer>> map = new HashMap<>();
        for (Map.Entry<String, Set<Integer>> entry : satellitesByConstellation.entrySet()) {
            // Each set is copied into a new list, so callers cannot change the collector. The PRN
            // order follows HashSet iteration and is not sorted.
            map.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return map;
    }

    /**
     * Mostra nei log i PRN effettivamente in uso per ogni costellazione.
     */
    public synchronized void logSatellites() {
        StringBuilder sb = new StringBuilder();
        int total = 0;

        for (Map.Entry<String, Set<Integer>> entry : satellitesByConstellation.entrySet()) {
            String c = entry.getKey();
            Set<Integer> prns = entry.getValue();
            total += prns.size();

            sb.append(c).append("(").append(prns.size()).append("): ")
                    .append(prns).append("; ");
        }
        if (sb.length() > 2) sb.setLength(sb.length() - 2);
        sb.append(" \u2192 Total=").append(total);

        Log.i("GSA_PRNs", sb.toString());
    }

    /**
     * Resetta il collector.
     */
    public synchronized void clear() {
        // Both maps are cleared together, so getFixType() falls back to 1 after a reset.
        satellitesByConstellation.clear();
        fixTypeByConstellation.clear();
    }
}
