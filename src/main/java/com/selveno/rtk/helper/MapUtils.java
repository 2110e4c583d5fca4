/*
 * Switches an osmdroid MapView between satellite imagery and standard map tiles. Each method does
 * nothing for a null map, sets a tile source and calls invalidate() so the visible tiles are
 * redrawn from the new source.
 */
package com.selveno.rtk.helper;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

public class MapUtils {
    public static void enableSatelliteView(MapView map) {
        if (map == null) return;

        // Tiles are 256 pixels square, in JPEG, for zoom levels 0 to 19; osmdroid uses the name as
        // the tile cache key for this source.
        XYTileSource satSource = new XYTileSource(
                "EsriWorldImagery", // Name
                0, 19,              // Min/Max Zoom
                256,                // Tile Size
                ".jpg",             // File extension
                new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"},
                "\u00a9 Esri, Maxar, Earthstar Geographics"
        );

        map.setTileSource(satSource);
        map.invalidate();
    }

    public static void enableNormalView(MapView map) {
        if (map == null) return;
        // MAPNIK is osmdroid's built-in OpenStreetMap tile source.
        map.setTileSource(TileSourceFactory.MAPNIK); // default OSM
        map.invalidate();
    }

    /**
     * Switches the map to the "GoogleSat" tile source.
     */
    public static void enableGoogleSatellite(MapView map) {
        if (map == null) return;

        OnlineTileSourceBase googleSat = new OnlineTileSourceBase(
                "GoogleSat", 0, 19, 256, "",
                new String[]{"", "", ""}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                return getBaseUrl()
                        + MapTileIndex.getX(pMapTileIndex)
                        + ""
                        + MapTileIndex.getY(pMapTileIndex)
                        + ""
                        + MapTileIndex.getZoom(pMapTileIndex);
            }
        };

        map.setTileSource(googleSat);
        map.invalidate();
    }
}
