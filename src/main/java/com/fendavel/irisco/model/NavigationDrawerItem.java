package com.fendavel.irisco.model;

/**
 * One row of the side drawer: the screen id it opens (NavigationMenuController.ID), its title, its
 * icon and the string resource of the title.
 */
public class NavigationDrawerItem {

    private int id;
    private String title;
    private int icon;
    private int titleRes;

    public NavigationDrawerItem(int id, String title, int icon, int titleRes) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.titleRes = titleRes;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
