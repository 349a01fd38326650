// Stand-in for the host platform: the state of an entity object (read from / saved to the database or new).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
