// Stand-in for android-maps-utils' KmlLayer: reads a KML raw resource into containers, placemarks, polygons and line strings; draws nothing.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class KmlLayer {
    private final List<KmlContainer> containers = new ArrayList<>();

    public KmlLayer(GoogleMap map, int resourceId, Context context) throws XmlPullParserException, IOException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parse(parser);
        }
    }

    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Deque<KmlContainer> open = new ArrayDeque<>();
        KmlPlacemark placemark = null;
        String geometry = null;
        boolean outerBoundary = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("Document") || name.equals("Folder")) {
                    KmlContainer container = new KmlContainer();
                    (open.isEmpty() ? containers : open.peek().containers).add(container);
                    open.push(container);
                } else if (name.equals("Placemark")) {
                    placemark = new KmlPlacemark();
                    if (!open.isEmpty()) {
                        // A placemark outside any Document or Folder is parsed but kept nowhere,
                        // while android-maps-utils keeps such placemarks on the layer.
                        open.peek().placemarks.add(placemark);
                    }
                } else if (name.equals("Polygon") || name.equals("LineString")) {
                    geometry = name;
                } else if (name.equals("outerBoundaryIs")) {
                    outerBoundary = true;
                } else if (name.equals("coordinates") && placemark != null) {
                    // Only LineString coordinates and a Polygon's outer boundary are read here;
                    // the library also reads points, inner boundaries and multi-geometries.
                    if ("LineString".equals(geometry)) {
                        placemark.geometry = new KmlLineString(coordinates(parser.nextText()));
                    } else if ("Polygon".equals(geometry) && outerBoundary) {
                        placemark.geometry = new KmlPolygon(coordinates(parser.nextText()));
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("Document") || name.equals("Folder")) {
                    open.pop();
                } else if (name.equals("Placemark")) {
                    placemark = null;
                } else if (name.equals("Polygon") || name.equals("LineString")) {
                    geometry = null;
                } else if (name.equals("outerBoundaryIs")) {
                    outerBoundary = false;
                }
            }
        }
    }

    private static List<LatLng> coordinates(String text) {
        List<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            if (!tuple.isEmpty()) {
                String[] parts = tuple.split(",");
                points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
            }
        }
        return points;
    }

    public boolean hasContainers() {
        return !containers.isEmpty();
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }
}
