package org.wellarel.css;

import java.util.Set;

/**
 * An @import rule: the address as written and the media list it was given. sheet holds the media
 * names that apply here; it is null when none does, and the importer then drops the rule.
 */
public class ImportRule
{
    public String url;
    public Set sheet;

    public ImportRule(String url, Set media) {
        this.url = url;
        // Stored as passed in; a null here means that no media name applies.
        this.sheet = media;
    }
}
