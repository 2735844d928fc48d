/*
 * Provides the seven built-in themes as resource-style names, plus a parallel list of thumbnail
 * names in which theme_thumbNN sits at the same index as themeNN. Each getter builds a new list
 * per call, and the Context is ignored.
 */
package it.priritor.cregrest.Models.Repositories;

import android.content.Context;

import java.util.ArrayList;

public class ThemeRepository {
    public ThemeRepository(Context c) {
    }

    /**
     * Index 0 is theme_thumb00, which pairs with theme00 at index 0 of getThemes.
     */
    public ArrayList<String> getThemeThumbnails(){
        ArrayList<String> thumbs = new ArrayList<String>();

        thumbs.add("theme_thumb00");
        thumbs.add("theme_thumb01");
        thumbs.add("theme_thumb02");
        thumbs.add("theme_thumb03");
        thumbs.add("theme_thumb04");
        thumbs.add("theme_thumb05");
        thumbs.add("theme_thumb06");

        // returns the array
        return thumbs;
    }

    public ArrayList<String> getThemes(){
        ArrayList<String> themes = new ArrayList<String>();

        themes.add("theme00");
        themes.add("theme01");
        themes.add("theme02");
        themes.add("theme03");
        themes.add("theme04");
        themes.add("theme05");
        themes.add("theme06");

        // returns the array
        return themes;
    }
}
