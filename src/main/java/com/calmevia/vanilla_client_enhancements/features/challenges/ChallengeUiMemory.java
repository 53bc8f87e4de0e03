package com.calmevia.vanilla_client_enhancements.features.challenges;

/** Remembers where the challenge screen was left, so that opening it again returns there. */
final class ChallengeUiMemory {
    private static Snapshot remembered = new Snapshot("", "all", null, 0, 0, 0, false, false, "challenges",
            "", -1, null, 0, 0, "teams", "all", false);

    private ChallengeUiMemory() {
    }

    record Snapshot(
            String search,
            String selectedCategory,
            String selectedModuleId,
            int modulePage,
            int settingPage,
            int categoryPage,
            boolean narrowDetails,
            boolean templatesOpen,
            String activeSection,
            String teamQuery,
            int selectedTeamId,
            String selectedPlayerUuid,
            int teamPage,
            int teamSlotPage,
            String teamView,
            String lastChallengeCategory,
            boolean showAllTeamPlayers
    ) {
    }

    /** The place the screen was left at, or the first page when it was never open. */
    static Snapshot recall() {
        return remembered;
    }

    static void remember(Snapshot snapshot) {
        remembered = snapshot;
    }
}
