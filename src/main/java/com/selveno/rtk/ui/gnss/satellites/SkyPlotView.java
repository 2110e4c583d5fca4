/*
 * Draws a polar sky plot: elevation rings and north-south and east-west axes, then one dot per
 * satellite placed from its azimuth and elevation. setSatellites and setVisibleConstellations only
 * store their input and call invalidate. All geometry is recomputed from the current view size in
 * onDraw. Satellites outside the visible constellation set, or lacking azimuth or elevation, are
 * not drawn. The five Paint objects are created once and reused across draws, and the dot paints
 * are recoloured for each satellite.
 */
package com.selveno.rtk.ui.gnss.satellites;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selveno.rtk.R;
import com.selveno.rtklib.enums.GnssConstellation;
import com.selveno.rtklib.satellite.Satellite;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Custom View that draws a polar sky plot grid and satellite dots.
 * Satellites are positioned by azimuth (0=north, clockwise) and elevation
 * (90=zenith at center, 0=horizon at edge). Dot colour follows the same
 * constellation palette used in the satellite list; solid fill means
 * the satellite is currently used in the fix.
 */
public class SkyPlotView extends View {

    /**
     * Held by reference from setSatellites; a null argument becomes an empty list, so onDraw can
     * iterate without a check.
     */
    private List<Satellite> satellites = new ArrayList<>();
    private Set<GnssConstellation> visibleConstellations = EnumSet.allOf(GnssConstellation.class);

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SkyPlotView(Context context) {
        super(context);
        init();
    }

    public SkyPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Paint setup runs once from both constructors; text sizes and stroke widths are raw pixel
     * values, not scaled by screen density.
     */
    private void init() {
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.naGray));
        gridPaint.setAlpha(100);

        gridTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.naGray));
        gridTextPaint.setTextSize(28f);
        gridTextPaint.setTextAlign(Paint.Align.CENTER);

        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(4f);

        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextSize(18f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSatellites(List<Satellite> satellites) {
        this.satellites = satellites != null ? satellites : new ArrayList<>();
        invalidate();
    }

    public void setVisibleConstellations(Set<GnssConstellation> constellations) {
        this.visibleConstellations = constellations;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // 40 px of margin is taken off the half-size so that the cardinal letters drawn beyond the
        // horizon ring stay inside the view. Example: a 600×500 view gives radius 250 - 40 = 210.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 40f;

        // A view whose smaller side is 80 px or less leaves no room for the plot, so nothing is
        // drawn.
        if (radius <= 0) return;

        // Grid circles at 0°, 30° and 60° elevation
        for (int elev = 0; elev <= 60; elev += 30) {
            // Elevation maps linearly to distance from the centre: 0° gives the full radius, 30°
            // two thirds of it and 60° one third.
            float r = radius * (1 - elev / 90f);
            canvas.drawCircle(cx, cy, r, gridPaint);
        }
        // Horizon
        canvas.drawCircle(cx, cy, radius, gridPaint);

        // Cardinal cross lines
        canvas.drawLine(cx - radius, cy, cx + radius, cy, gridPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, gridPaint);

        // Cardinal labels
        canvas.drawText("N", cx, cy - radius - 12f, gridTextPaint);
        canvas.drawText("S", cx, cy + radius + 34f, gridTextPaint);
        canvas.drawText("E", cx + radius + 24f, cy + 10f, gridTextPaint);
        canvas.drawText("W", cx - radius - 24f, cy + 10f, gridTextPaint);

        // Satellite dots
        for (Satellite sat : satellites) {
            if (!visibleConstellations.contains(sat.getConstellation())) continue;
            if (sat.getElevation() == null || sat.getAzimuth() == null) continue;

            float az = sat.getAzimuth();
            float el = sat.getElevation();

            // Azimuth 0=north clockwise → angle from top: rotated
            double azRad = Math.toRadians(az);
            // 90=zenith (center), 0=horizon (edge)
            float r = radius * (1 - el / 90f);
            // Adding sin to x and subtracting cos from y turns a clockwise-from-north bearing into
            // screen coordinates, where y grows downward. Example: az 90 and el 30 with radius 210
            // give r 140, so the dot sits 140 px right of centre on the horizontal axis.
            float x = cx + (float) (r * Math.sin(azRad));
            float y = cy - (float) (r * Math.cos(azRad));

            int color = colorForConstellation(sat.getConstellation());
            // Both dot paints are shared by all satellites, so their colour is set before every
            // draw.
            dotFillPaint.setColor(color);
            dotStrokePaint.setColor(color);

            // A filled dot marks a satellite used in the fix; any other satellite gets an outline
            // only.
            if (sat.isUsedInFix()) {
                canvas.drawCircle(x, y, 18f, dotFillPaint);
            } else {
                canvas.drawCircle(x, y, 18f, dotStrokePaint);
            }

            // The PRN is drawn in white at the dot centre; the 6 px offset lowers the baseline so
            // the 18 px text sits roughly centred.
            canvas.drawText(String.valueOf(sat.getPrn()), x, y + 6f, labelPaint);
        }
    }

    /**
     * Same constellation-to-colour mapping as the satellite list adapter, resolved against this
     * view's context.
     */
    private int colorForConstellation(GnssConstellation c) {
        int colorId;
        switch (c) {
            case GPS:      colorId = R.color.constellationGps; break;
            case GLONASS:  colorId = R.color.constellationGlonass; break;
            case GALILEO:  colorId = R.color.constellationGalileo; break;
            case BEIDOU:   colorId = R.color.constellationBeidou; break;
            case QZSS:     colorId = R.color.constellationQzss; break;
            case IRNSS:    colorId = R.color.constellationIrnss; break;
            case SBAS:     colorId = R.color.constellationSbas; break;
            default:       colorId = R.color.constellationUnknown; break;
        }
        return ContextCompat.getColor(getContext(), colorId);
    }
}
