/*
 * Supplies the fixed catalogue of customization overlays as resource-style names, with one list
 * for thumbnails and one for the items themselves. Both methods build a new list on every call
 * with the same 28 names in the same order: balloons, glasses, hair, hats, mouths, mustaches and
 * stickers. Index i in one list therefore names the same item as index i in the other. The
 * constructor takes a Context but keeps nothing.
 */
package it.priritor.cregrest.Models.Repositories;

import android.content.Context;

import java.util.ArrayList;

public class CustomizationRepository {
    public CustomizationRepository(Context c) {
    }

    /**
     * Returns a fresh mutable list on each call, so a caller may reorder or trim it without
     * affecting later calls. The two lists stay in step only if getCustomizations gets every name
     * added here at the same position.
     */
    public ArrayList<String> getCustomizationThumbnails(){
        ArrayList<String> thumbs = new ArrayList<String>();

        thumbs.add("cust_baloon01");
        thumbs.add("cust_baloon02");
        thumbs.add("cust_baloon03");
        thumbs.add("cust_baloon04");
        thumbs.add("cust_glasses01");
        thumbs.add("cust_glasses02");
        thumbs.add("cust_glasses03");
        thumbs.add("cust_glasses04");
        thumbs.add("cust_glasses05");
        thumbs.add("cust_hair01");
        thumbs.add("cust_hair02");
        thumbs.add("cust_hair03");
        thumbs.add("cust_hat01");
        thumbs.add("cust_hat02");
        thumbs.add("cust_hat03");
        thumbs.add("cust_hat04");
        thumbs.add("cust_hat05");
        thumbs.add("cust_mouth01");
        thumbs.add("cust_mouth02");
        thumbs.add("cust_mouth03");
        thumbs.add("cust_mustache01");
        thumbs.add("cust_mustache02");
        thumbs.add("cust_mustache03");
        thumbs.add("cust_mustache04");
        thumbs.add("cust_sticker01");
        thumbs.add("cust_sticker02");
        thumbs.add("cust_sticker03");
        thumbs.add("cust_sticker04");

        // returns the array
        return thumbs;
    }

    /**
     * Holds the same 28 names as getCustomizationThumbnails in the same order; edit both lists
     * together.
     */
    public ArrayList<String> getCustomizations(){
        ArrayList<String> customizations = new ArrayList<String>();

        customizations.add("cust_baloon01");
        customizations.add("cust_baloon02");
        customizations.add("cust_baloon03");
        customizations.add("cust_baloon04");
        customizations.add("cust_glasses01");
        customizations.add("cust_glasses02");
        customizations.add("cust_glasses03");
        customizations.add("cust_glasses04");
        customizations.add("cust_glasses05");
        customizations.add("cust_hair01");
        customizations.add("cust_hair02");
        customizations.add("cust_hair03");
        customizations.add("cust_hat01");
        customizations.add("cust_hat02");
        customizations.add("cust_hat03");
        customizations.add("cust_hat04");
        customizations.add("cust_hat05");
        customizations.add("cust_mouth01");
        customizations.add("cust_mouth02");
        customizations.add("cust_mouth03");
        customizations.add("cust_mustache01");
        customizations.add("cust_mustache02");
        customizations.add("cust_mustache03");
        customizations.add("cust_mustache04");
        customizations.add("cust_sticker01");
        customizations.add("cust_sticker02");
        customizations.add("cust_sticker03");
        customizations.add("cust_sticker04");

        // returns the array
        return customizations;
    }
}
