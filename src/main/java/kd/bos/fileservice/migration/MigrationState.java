/*
 * Lists the migration states, each with a lowercase name used to parse property values and a
 * description.
 */
package kd.bos.fileservice.migration;

public enum MigrationState {
    OTHERS("", "All states except IN_PROGRESS and COMPLETED"),
    IN_PROGRESS("inprogress","Migration is in progress"),
    COMPLETED("completed","Migration is completed");

    private final String name;
    private final String desc;

    MigrationState(String name, String desc){
        this.name = name;
        this.desc = desc;
    }

    /**
     * Matches ignoring case, so "COMPLETED" gives COMPLETED; null or unmatched text yields OTHERS
     * instead of throwing.
     */
    public static MigrationState valueOfName(String name){
        for(MigrationState type : values()){
            if(type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return MigrationState.OTHERS;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
