package oracle.sdovis.edit.session;

import oracle.sdovis.edit.session.store.EditSessionTable;

/**
 * The edit sessions of a database source, loaded from its EditSessionTable (nothing loads them yet).
 */
public class EditSessionCache {
    private final String dsName;
    private final EditSessionTable store;

    public EditSessionCache(String dsName, EditSessionTable store) {
        this.dsName = dsName;
        this.store = store;
    }
}
