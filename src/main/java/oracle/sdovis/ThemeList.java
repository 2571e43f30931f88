/*
 * Keeps an ordered list of Theme objects in which a theme's index is its position, and creates
 * that list only when it is first needed. Adding goes through initThemes so the Vector exists
 * before the first insert. Lookups, removals and moves check for a null list and mostly ignore
 * out-of-range indexes instead of throwing. Name lookups ignore case: getTheme(String) returns the
 * first match from the front, while getLastMatchingTheme searches from the back and also accepts a
 * PredefinedGeometryTheme whose template theme name matches.
 */
package oracle.sdovis;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class ThemeList {
    /**
     * Stays null until addTheme, setThemes or initThemes runs, so every reader must allow for
     * null.
     */
    private Vector mThemes;

    public ThemeList() {
    }

    public ThemeList(String baseMap) {
    }

    public int addTheme(Theme t) {
        this.initThemes();
        this.mThemes.add(t);
        // Returns the index of the appended theme; a list holding three themes returns 3.
        return this.mThemes.size() - 1;
    }

    public void addTheme(Theme t, int pos) {
        this.initThemes();

        // Vector.add throws when pos is negative or greater than size, and pos equal to size
        // appends; on that exception the trace is printed and the theme is not added.
        try {
            this.mThemes.add(pos, t);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    public void addPredefinedTheme(String theme, String dataSource) {
    }

    public void addPredefinedTheme(String theme, String dataSource, double minScale, double maxScale, boolean forcedlabeling) {
    }

    public void removeTheme(int pos) {
        if(this.mThemes != null) {
            // An out-of-range pos is silently ignored.
            try {
                this.mThemes.remove(pos);
            } catch (ArrayIndexOutOfBoundsException e) {
            }

        }
    }

    public void removeTheme(String name) {
        if(this.mThemes != null) {
            // Only the first case-insensitive match is removed; later themes with the same name
            // stay.
            for(int i = 0; i < this.mThemes.size(); ++i) {
                Theme t = (Theme)this.mThemes.elementAt(i);
                if(t.getName().equalsIgnoreCase(name)) {
                    this.removeTheme(i);
                    return;
                }
            }

        }
    }

    public void setThemeEnabled(String name, boolean v) {
        Theme t = this.getTheme(name);
        if(t == null) {
            return;
        }
        // Acts on the first theme with that name and does nothing when none matches.
        t.getDecorator().setEnabled(v);
    }

    public boolean isThemeEnabled(String name) {
        Theme t = this.getTheme(name);
        if(t == null) {
            return false;
        }
        else {
            return t.getDecorator().isEnabled();
        }
    }

    public void setAllThemesEnabled(boolean v) {
    }

    public void clear() {
        if(this.mThemes != null) {
            Enumeration enumer = this.mThemes.elements();

            while(enumer.hasMoreElements()) {
                Theme t = (Theme)enumer.nextElement();
                // Each theme is destroyed before the list is emptied; the Vector itself stays
                // allocated, so size() then returns 0.
                t.destroy();
            }

            this.mThemes.removeAllElements();
        }
    }

    public Theme getTheme(int pos) {
        if(this.mThemes == null) {
            return null;
        }

        // A negative or too-large pos gives null rather than an exception.
        try {
            return (Theme)this.mThemes.elementAt(pos);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public Theme getTheme(String name) {
        if(this.mThemes == null) {
            return null;
        }

        for(int i = 0; i < this.mThemes.size(); ++i) {
            Theme t = (Theme)this.mThemes.get(i);
            if(t.getName().equalsIgnoreCase(name)) {
                return t;
            }
        }

        return null;
    }

    public Theme getLastMatchingTheme(String name) {
        if(this.mThemes == null) {
            return null;
        }

        // Walking backwards makes the match nearest the end win: for [A, B] where B is a
        // PredefinedGeometryTheme with template "A", looking up "A" returns B.
        for(int i = this.mThemes.size() - 1; i >= 0; --i) {
            Theme t = (Theme)this.mThemes.get(i);
            if (t.getName().equalsIgnoreCase(name)) {
                return t;
            } else if (t instanceof PredefinedGeometryTheme) {
                PredefinedGeometryTheme pgt = (PredefinedGeometryTheme) t;
                if (pgt.getTemplateTheme() != null && name.equalsIgnoreCase(pgt.getTemplateTheme()))
                    return t;
            }
        }

        return null;
    }

    public Vector getThemes() {
        // Returns the live Vector rather than a copy, so changes made through it change this list;
        // it may be null.
        return this.mThemes;
    }

    public void setThemes(Collection c) {
        // Copies the collection into a new Vector, so later changes to c do not affect this list.
        this.mThemes = new Vector(c);
    }

    public int size() {
        return this.mThemes != null?this.mThemes.size():0;
    }

    public void moveThemeUp(int pos) {
        // Position 0 is already first, so nothing moves; a pos past the end fails in elementAt and
        // is ignored.
        if(this.mThemes != null && pos > 0) {
            try {
                Object t = this.mThemes.elementAt(pos);
                if(t == null) {
                    return;
                }

                // Removing and then inserting at pos - 1 swaps the theme with the one before it:
                // [A, B, C] with pos 2 becomes [A, C, B].
                this.mThemes.removeElementAt(pos);
                this.mThemes.insertElementAt(t, pos - 1);
            } catch (ArrayIndexOutOfBoundsException e) {
            }

        }
    }

    public void moveThemeDown(int pos) {
        // The last position cannot move down; a negative pos makes elementAt throw, which is
        // caught.
        if(this.mThemes != null && pos < this.mThemes.size() - 1) {
            try {
                Object t = this.mThemes.elementAt(pos);
                this.mThemes.removeElementAt(pos);
                this.mThemes.insertElementAt(t, pos + 1);
            } catch (ArrayIndexOutOfBoundsException e) {
            }

        }
    }

    public boolean hasRasterThemes() {
        if(this.mThemes != null && this.mThemes.size() != 0) {
            for(int i = 0; i < this.mThemes.size(); ++i) {
                Theme t = (Theme)this.mThemes.get(i);
                // && binds tighter than ||, so the background-image test applies only to
                // WMSMapTheme; any ImageTheme or GeoRasterTheme counts whatever its settings.
                if(t instanceof ImageTheme || t instanceof GeoRasterTheme || t instanceof WMSMapTheme && ((WMSMapTheme)t).getIsBackgroundImage()) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    protected void initThemes() {
        if(this.mThemes == null) {
            this.mThemes = new Vector(32);
        }

    }
}
