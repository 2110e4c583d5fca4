package com.selveno.rtk.gnss.parser;

import com.selveno.rtk.gnss.provider.GnssProviderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * TxtParser
 * Parser dedicato ai messaggi NMEA di tipo $GNTXT forniti dai ricevitori u-blox.
 * Colleziona e decodifica le informazioni di versione, modulo e antenna contenute
 * nelle stringhe di testo della famiglia NMEA-GNTXT.
 */

public class TxtParser {

    private final List<String> lines = new ArrayList<>();

    private String manufacturer; // ad esempio "u-blox AG - www.u-blox.com"
    private String hardware;     // ad esempio "00190000"
    private String firmware;     // ad esempio "EXT CORE 3.01 ..."
    private String protocol;     // es. "29.20"
    private String module;       // es. "ZED-F9P-04B"
    private String features;     // riga GPS, GLONASS, ecc.
    private String antennaStatus;
    private String antennaSupervisor; // AS
    private String  productFamily; // PF


    /**
     * Analizza una singola riga di tipo $GNTXT.
     * Aggiorna i campi interni con le informazioni riconosciute.
     *
     * @param line Stringa grezza ricevuta dalla seriale del ricevitore u-blox
     */
    public void parseLine(String line) {
        // Only $GNTXT is accepted. Other talker prefixes such as $GPTXT are ignored.
        if (line == null || !line.startsWith("$GNTXT")) return;

        // A limit of 5 keeps any commas in the text inside parts[4], so the text is never split
        // further.
        String[] parts = line.split(",", 5);
        if (parts.length < 5) return;

        String content = parts[4];
        // Everything from the first '*' is dropped as checksum, including any '*' inside the text
        // itself.
        int asteriskIndex = content.indexOf('*');
        if (asteriskIndex != -1) {
            content = content.substring(0, asteriskIndex);
        }
        content = content.trim();

        if (content.isEmpty()) return;

        // Every non-empty text is kept in order, and only reset() clears it.
        lines.add(content);

        // This check runs first, so any text containing "u-blox" becomes the manufacturer even
        // when it also starts with a known key.
        if (content.contains("u-blox")) {
            manufacturer = content;
        } else if (content.startsWith("HW")) {
            // Every "HW " in the text is removed, not only the leading one.
            hardware = content.replace("HW ", "").trim();
        } else if (content.startsWith("FWVER=")) {
            // 6 is the length of "FWVER=".
            firmware = content.substring(6).trim();
        } else if (content.startsWith("PROTVER=")) {
            // 8 is the length of "PROTVER=".
            protocol = content.substring(8).trim();
        } else if (content.startsWith("MOD=")) {
            module = content.substring(4).trim();
        } else if (content.startsWith("GPS")) {
            features = content.trim();
        } else if (content.startsWith("ANTSTATUS=")) {
            // 10 is the length of "ANTSTATUS=", and also of "ANTSUPERV=".
            antennaStatus = content.substring(10).trim();
        } else if (content.startsWith("ANTSUPERV=")) {
            antennaSupervisor = content.substring(10).trim();
        } else if (content.startsWith("PF=")) {
            productFamily = content.substring(3).trim();
        }
    }

    public boolean isComplete() {
        // Protocol, features, antenna and product-family fields are optional for completeness.
        return manufacturer != null && hardware != null && firmware != null && module != null;
    }

    /**
     * Converte i dati raccolti in un oggetto {@link GnssProviderInfo}.
     * Include codice prodotto, versione hardware, firmware, modulo e stato antenna.
     */
    public GnssProviderInfo toReceiverInfo() {
        // Fields never seen are passed as null.
        return new GnssProviderInfo(
                manufacturer,
                hardware,
                firmware,
                protocol,
                module,
                features,
                antennaStatus,
                antennaSupervisor,
                productFamily
        );
    }

    public void reset() {
        // Every field is cleared, so isComplete() is false until the key lines arrive again.
        manufacturer = hardware = firmware = protocol = module = features = antennaStatus = antennaSupervisor = productFamily = null;
        lines.clear();
    }
}
