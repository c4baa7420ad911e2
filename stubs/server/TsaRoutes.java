// Part of the study server stand-in (see StudyServer).
package server;

public final class TsaRoutes {
    private TsaRoutes() {
    }

    public static void register(StudyServer s) {
    }
}
