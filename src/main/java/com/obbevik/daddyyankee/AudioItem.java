package com.obbevik.daddyyankee;

/**
 * One track of a playlist: the URI of its file, its title, description and type from the
 * catalogue, and the name the grid shows it under.
 */
class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;
    /**
     * The title, or the last part of the path when the title is empty.
     */
    final String displayName;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
        this.displayName = (title != null && title.length() > 0) ? title : path.substring(path.lastIndexOf('/') + 1);
    }
}
