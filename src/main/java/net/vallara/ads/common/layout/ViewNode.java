/*
 * Builds a tree of view descriptions from JSON. Each node reads a widget class name, a list of
 * properties and its child objects; children are parsed recursively with the same resource
 * reference, so every node in the tree resolves against it. Parsing is lenient: JSON errors are
 * caught and leave the node partly filled rather than failing, and a class that cannot be loaded
 * leaves widgetClass null.
 */
package net.vallara.ads.common.layout;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewNode represent view
 */

public class ViewNode {
    private static int typeSeed = 13;

    private Class widgetClass;
    private List<ViewNode> children = new ArrayList<>();
    private List<ViewProperty> properties = new ArrayList<>();

    /**
     * Returns null only for a null object; any other object yields a node, even if none of its
     * fields parsed.
     */
    public static ViewNode parse(Context context, ResourceRef resourceRef, JSONObject jsonObject) {
        if (jsonObject != null)
            return parseNode(context, resourceRef, jsonObject);
        else
            return null;
    }

    private static ViewNode parseNode(Context context, ResourceRef resourceRef, JSONObject jsonObject) {
        ViewNode node = new ViewNode();
        try {
            /**
             * parse view
             */
            String className = jsonObject.getString("widget");
            // A dotted name is treated as fully qualified and loaded as it stands.
            if (className.contains(".")) {
                try {
                    node.widgetClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // A bare name is tried against each prefix in order, and the first class that
                // loads wins; for example, "TextView" resolves as "android.widget.TextView" before
                // any later prefix is tried.
                String[] prefixes = {
                        "android.widget.",
                        "android.support.constraint.",
                        "net.vallara.ads.common.UI.",
                        "net.vallara.ads.base.ContainerView."
                };
                for (String prefix : Arrays.asList(prefixes)) {
                    try {
                        node.widgetClass = Class.forName(prefix + className);
                    } catch (ClassNotFoundException ignored) {
                        continue;
                    }
                    if (node.widgetClass != null) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // If "widget" is missing, the class stays null, but properties and children are still
            // parsed below.
            e.printStackTrace();
        }

        /**
         * parse properties
         */
        JSONArray properties = null;
        // Properties and children share one try block, so a malformed property entry also skips
        // all children.
        try {
            properties = jsonObject.optJSONArray("properties");
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {
                    JSONObject property = properties.getJSONObject(i);
                    ViewProperty p = new ViewProperty(resourceRef, property);
                    // Properties that report themselves invalid are dropped; the valid ones keep
                    // their JSON order.
                    if (p.isValid()) {
                        node.properties.add(p);
                    }
                }
            }

            /**
             * parse children
             */
            JSONArray jsonArray = jsonObject.optJSONArray("views");
            if (jsonArray != null) {
                int size = jsonArray.length();
                // A malformed child entry throws out of this loop, so later children are skipped
                // while earlier ones remain.
                for (int i = 0; i < size; i++) {
                    JSONObject child = jsonArray.getJSONObject(i);
                    ViewNode childNode = parseNode(context, resourceRef, child);
                    if (childNode != null) {
                        node.children.add(childNode);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return node;
    }
}
