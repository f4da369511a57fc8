/*
 * Holds a resource kind and path, and builds child references. resolve keeps the kind and joins
 * the name onto the parent path with a slash, or uses the name alone when the parent path is null;
 * for example, "img" plus "a.png" gives "img/a.png".
 */
package net.vallara.ads.common.layout;

/**
 * ResourceRef refer to a resource
 */

public class ResourceRef {
    public enum ResourceType {
        FILE,
        ASSETS
    }

    private ResourceType type;

    private String path;

    public ResourceRef(ResourceType type, String path) {
        this.type = type;
        this.path = path;
    }

    private static String join(String parent, String sub) {
        return parent == null ? sub : parent + "/" + sub;
    }

    static ResourceRef resolve(ResourceRef ref, String name) {
        ResourceType type = ref.type;
        String path = join(ref.getPath(), name);
        return new ResourceRef(type, path);
    }

    String getPath() {
        return path;
    }
}
