// Part of the study server stand-in (see StudyServer).
package server;

public final class UploadRoutes {
    private UploadRoutes() {
    }

    public static void register(StudyServer s) {
    }
}
