// Part of the study server stand-in (see StudyServer).
package server;

public final class CoreRoutes {
    private CoreRoutes() {
    }

    public static void register(StudyServer s) {
    }
}
