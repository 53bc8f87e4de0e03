package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
	private String search = "";
	private String selectedCategory = "all";
	private String lastChallengeCategory = "all";
	private ActiveSection activeSection = ActiveSection.CHALLENGES;
	private String selectedModuleId;
	private String localStatus = "";
	private int modulePage;
	private int settingPage;
	private int categoryPage;
	private long baseRevision = -1L;
	private boolean operationRejected;
	private boolean narrowDetails;
	private boolean operationPending;
	private boolean acceptingServerUpdate;
	private boolean screenVisible;
	private TemplateView templateView = TemplateView.NONE;
	private String templateStatus = "";
	private int templatePreviewPage;
	private ChallengeTemplatePreview.Result templatePreview;
	private TemplatePanel templatePanel;
	private String teamQuery = "";
	private String teamStatus = "";
	private int selectedTeamId = -1;
	private String selectedPlayerUuid;
	private int teamPage;
	private int teamSlotPage;
	private TeamView teamView = TeamView.TEAMS;
	private boolean showAllTeamPlayers;
	private boolean teamNameDirty;
	private int teamNameTeamId = -1;
	private boolean teamOperationPending;
	private long awaitedTeamRevision = -1L;
	private List<ChallengeConflict> applyConflicts = List.of();
	private int conflictPage;

	private void renderTemplateSaveDetails(GuiGraphicsExtractor graphics) {
		int contentWidth = Math.min(420, templatePanel.width() - 32);
		int x = templatePanel.x() + (templatePanel.width() - contentWidth) / 2;
		int y = templatePanel.top() + 35;
		graphics.text(
			font,
			Component.translatable("screen.mvce.challenges.templates.save.description", templateEligibleActiveCount()),
			x,
			y,
			0xFFAEB6C9
		);
		graphics.text(font, Component.translatable("screen.mvce.challenges.templates.name"), x, y + 24, 0xFFF7F8FC);
		graphics.text(
			font,
			Component.translatable("screen.mvce.challenges.templates.description.label"),
			x,
			templatePanel.top() + 101,
			0xFFF7F8FC
		);
	}

	private void renderTemplatePreview(GuiGraphicsExtractor graphics) {
		if (templatePreview == null) {
			return;
		}
		int x = templatePanel.x() + 8;
		int width = templatePanel.width() - 16;
		int y = templatePanel.top() + 31;
		String description = templatePreview.template().description().isBlank()
			? translated("screen.mvce.challenges.templates.description.empty")
			: templatePreview.template().description();
		String heading = translated(
			"screen.mvce.challenges.templates.preview.heading",
			templatePreview.template().name(),
			templateCreatorDisplay(templatePreview.template())
		);
		graphics.text(font, fit(heading, width), x, y, 0xFFF7F8FC);
		graphics.text(font, fit(description, width), x, y + 13,
			!templatePreview.template().description().isBlank() ? 0xFFAEB6C9 : 0xFF737D94);
		String summary = translated(
			"screen.mvce.challenges.templates.preview.summary",
			templatePreview.changes(),
			templatePreview.skipped(),
			templatePreview.mutationCount()
		);
		int summaryColor = templatePreview.mutationCount() > 128 ? 0xFFFF7B91 : 0xFFAEB6C9;
		graphics.text(font, fit(summary, width), x, y + 26, summaryColor);
		if (templatePreview.rows().isEmpty()) {
			graphics.centeredText(
				font,
				Component.translatable("screen.mvce.challenges.templates.preview.no_changes"),
				templatePanel.x() + templatePanel.width() / 2,
				y + 66,
				0xFFAEB6C9
			);
			return;
		}
		int visibleRows = templatePreviewVisibleRows();
		int from = templatePreviewPage * visibleRows;
		int to = Math.min(templatePreview.rows().size(), from + visibleRows);
		int rowY = templatePanel.top() + 73;
		for (ChallengeTemplatePreview.Row row : templatePreview.rows().subList(from, to)) {
			int color = templateRowColor(row.kind());
			graphics.fill(x, rowY, x + width, rowY + 29 - 3, 0x45161A28);
			graphics.fill(x, rowY, x + 2, rowY + 29 - 3, color);
			String prefix = translated(switch (row.kind()) {
				case ACTIVATE -> "screen.mvce.challenges.templates.preview.activate";
				case DEACTIVATE -> "screen.mvce.challenges.templates.preview.deactivate";
				case SETTING -> "screen.mvce.challenges.templates.preview.change";
				case SKIPPED -> "screen.mvce.challenges.templates.preview.skipped";
			});
			graphics.text(font, fit(prefix + " · " + row.subject(), width - 12), x + 7, rowY + 4, color);
			graphics.text(font, fit(templateRowDetail(row), width - 12), x + 7, rowY + 15, 0xFFAEB6C9);
			rowY += 29;
		}
	}

	private static int templateRowColor(ChallengeTemplatePreview.Kind kind) {
		return switch (kind) {
			case ACTIVATE -> 0xFF66E2A3;
			case DEACTIVATE -> 0xFFFF7B91;
			case SETTING -> 0xFFB9A2FF;
			case SKIPPED -> 0xFFFFC766;
		};
	}

	private static String templateCreatorDisplay(ChallengeTemplateStore.Template template) {
		if (!template.creatorName().isBlank()) {
			return template.creatorName();
		}
		String uuid = template.creatorUuid();
		String shortUuid = uuid == null || uuid.isBlank() ? "—" : uuid.substring(0, Math.min(8, uuid.length())) + "…";
		return translated("screen.mvce.challenges.templates.details.creator_unknown", shortUuid);
	}

	private String templateRowDetail(ChallengeTemplatePreview.Row row) {
		if (row.kind() == ChallengeTemplatePreview.Kind.SETTING) {
			return translated(
				"screen.mvce.challenges.templates.preview.value_change",
				previewValue(row.before()),
				previewValue(row.after())
			);
		}
		if (row.kind() != ChallengeTemplatePreview.Kind.SKIPPED) {
			return translated(row.kind() == ChallengeTemplatePreview.Kind.ACTIVATE
				? "screen.mvce.challenges.templates.preview.activate.detail"
				: "screen.mvce.challenges.templates.preview.deactivate.detail");
		}
		String key = switch (row.skipReason()) {
			case MODULE_MISSING -> "screen.mvce.challenges.templates.skip.module_missing";
			case SETTING_MISSING -> "screen.mvce.challenges.templates.skip.setting_missing";
			case TYPE_CHANGED -> "screen.mvce.challenges.templates.skip.type_changed";
			case INVALID_VALUE -> "screen.mvce.challenges.templates.skip.invalid_value";
			case LOCKED -> "screen.mvce.challenges.templates.skip.locked";
			case CONFLICT -> "screen.mvce.challenges.templates.skip.conflict";
			case DUPLICATE -> "screen.mvce.challenges.templates.skip.duplicate";
		};
		return translated(key, row.detail());
	}

	private static String previewValue(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return "—";
		}
		try {
			String text = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
				? value.getAsString()
				: value.toString();
			return text.length() > 42 ? text.substring(0, 41) + "…" : text;
		} catch (RuntimeException ignored) {
			return "—";
		}
	}

	private String fit(String text, int availableWidth) {
		String safe = text == null ? "" : text;
		if (font.width(safe) <= availableWidth) {
			return safe;
		}
		return font.plainSubstrByWidth(safe, Math.max(0, availableWidth - font.width("…"))) + "…";
	}

	private static String translated(String key, Object... arguments) {
		return Component.translatable(key, arguments).getString();
	}

	private static String resultText(MccUiModels.OperationResult result) {
		if (result == null) {
			return translated("screen.mvce.challenges.status.request_failed");
		}
		return result.fallbackText() == null || result.fallbackText().isBlank()
			? result.code() == null ? translated("screen.mvce.challenges.status.request_failed") : result.code()
			: result.fallbackText();
	}

	@Override
	protected Component pageTitle() {
		if (technicalView()
			&& templateView == TemplateView.NONE
			&& applyConflicts.isEmpty()) {
			MccUiModels.Catalog catalog = MccUiClient.catalog();
			if (catalog != null) {
				return catalog.categories().stream()
					.filter(category -> category.id().equalsIgnoreCase("basics"))
					.map(category -> Component.literal(category.name()))
					.findFirst()
					.orElseGet(() -> title.copy());
			}
		}
		return super.pageTitle();
	}

	@Override
	protected Component pageDescription() {
		if (!applyConflicts.isEmpty()) {
			return Component.translatable("screen.mvce.challenges.conflicts.page_description");
		}
		if (templateView != TemplateView.NONE) {
			if (!templateStatus.isBlank()) {
				return Component.literal(templateStatus);
			}
			return Component.translatable(switch (templateView) {
				case NONE -> "screen.mvce.challenges.description.server_driven";
				case LIST -> "screen.mvce.challenges.templates.description";
				case SAVE -> "screen.mvce.challenges.templates.save.page_description";
				case PREVIEW -> "screen.mvce.challenges.templates.preview.page_description";
			});
		}
		if (selectedCategory.equals("mvce:teams")) {
			if (!teamStatus.isBlank()) {
				return Component.literal(teamStatus);
			}
			MccUiModels.TeamState teams = MccUiClient.teamState();
			if (teams != null && teams.locked()) {
				return Component.literal(teams.lockMessage() == null || teams.lockMessage().isBlank()
					? translated("screen.mvce.challenges.teams.locked")
					: teams.lockMessage());
			}
			return Component.translatable("screen.mvce.challenges.teams.description");
		}
		MccUiModels.State state = MccUiClient.state();
		String connection = MccUiClient.status();
		String message = !localStatus.isBlank()
			? localStatus
			: !MccUiClient.sessionCommandMessage().isBlank()
				? MccUiClient.sessionCommandMessage()
				: !connection.isBlank()
					? connection
					: state != null && state.running()
						? translated("screen.mvce.challenges.description.running")
						: translated("screen.mvce.challenges.description.server_driven");
		return Component.literal(message);
	}

	@Override
	public void onMccDataChanged() {
		MccUiModels.State state = MccUiClient.state();
		boolean refreshFailed = MccUiClient.snapshotRefreshFailed();
		if (refreshFailed) {
			acceptingServerUpdate = false;
			localStatus = MccUiClient.status();
		} else if (acceptingServerUpdate && state != null && !MccUiClient.remoteUpdateAvailable()) {
			acceptingServerUpdate = false;
			rebaseDraft();
			localStatus = translated("screen.mvce.challenges.status.remote_update_loaded");
			rebuildPreservingModuleFocus();
			return;
		}
		if (!refreshFailed && !acceptingServerUpdate && !operationRejected && MccUiClient.remoteUpdateAvailable()) {
			localStatus = translated("screen.mvce.challenges.status.remote_update_available");
		}
		if (!refreshFailed && !acceptingServerUpdate && !operationRejected && state != null && baseRevision >= 0L && state.configRevision() != baseRevision && isDirty()) {
			localStatus = translated("screen.mvce.challenges.status.stale_review");
		}
		MccUiModels.TeamState teams = MccUiClient.teamState();
		if (awaitedTeamRevision >= 0L && teams != null && teams.teamRevision() >= awaitedTeamRevision) {
			awaitedTeamRevision = -1L;
			teamOperationPending = false;
		}
		if (!teamNameDirty) {
			teamNameTeamId = -1;
		}
		rebuildPreservingModuleFocus();
	}

	@Override
	public void removed() {
		screenVisible = false;
		acceptingServerUpdate = false;
		if (MccUiClient.compatible()) {
			ChallengeUiMemory.remember(new ChallengeUiMemory.Snapshot(
				search,
				selectedCategory,
				selectedModuleId,
				modulePage,
				settingPage,
				categoryPage,
				narrowDetails,
				false,
				activeSection.memoryValue(),
				teamQuery,
				selectedTeamId,
				selectedPlayerUuid,
				teamPage,
				teamSlotPage,
				teamView.memoryValue(),
				lastChallengeCategory,
				showAllTeamPlayers
			));
		}
		MccUiClient.unregisterListener(this);
		super.removed();
	}

	@Override
	public void onClose() {
		if (!applyConflicts.isEmpty()) {
			applyConflicts = List.of();
			conflictPage = 0;
			localStatus = translated("screen.mvce.challenges.conflicts.resolve_hint");
			rebuildWidgets();
			return;
		}
		if (templateView != TemplateView.NONE) {
			closeTemplates();
			return;
		}
		if (technicalView()) {
			leaveTechnicalView();
			return;
		}
		if (isDirty()) {
			minecraft.setScreenAndShow(new ConfirmScreen(
				confirmed -> {
					if (confirmed) {
						resetDraft();
						MccUiClient.closeScreen();
						minecraft.setScreenAndShow(parent);
					} else {
						minecraft.setScreenAndShow(this);
					}
				},
				Component.translatable("screen.mvce.challenges.discard.title"),
				Component.translatable("screen.mvce.challenges.discard.message"),
				Component.translatable("screen.mvce.challenges.discard"),
				CommonComponents.GUI_CANCEL
			));
			return;
		}
		MccUiClient.closeScreen();
		super.onClose();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return !operationPending && !teamOperationPending;
	}

	private record SettingRow(
		MccUiModels.ChallengeModule module,
		MccUiModels.Setting setting,
		int x,
		int y,
		int width,
		int labelWidth,
		JsonElement value
	) {
	}

	private record CategoryChoice(String id, String name, int count, String icon) {
	}

	private record PageIndicator(int centerX, int y, int availableWidth, int current, int total) {
	}

	private record ChallengeConflict(
		String leftId,
		String leftName,
		String rightId,
		String rightName
	) {
		private boolean samePair(ChallengeConflict other) {
			return leftId.equalsIgnoreCase(other.leftId) && rightId.equalsIgnoreCase(other.rightId)
				|| leftId.equalsIgnoreCase(other.rightId) && rightId.equalsIgnoreCase(other.leftId);
		}
	}

	private record ConflictPanel(
		int x,
		int top,
		int width,
		int bottom,
		int rowTop,
		int rowHeight,
		int from,
		int to,
		int lastPage
	) {
	}

	private enum TemplateView {
		NONE,
		LIST,
		SAVE,
		PREVIEW
	}

	private enum TeamView {
		TEAMS,
		PLAYERS;

		private String memoryValue() {
			return name().toLowerCase(Locale.ROOT);
		}

		private static TeamView fromMemory(String value) {
			if (value == null) {
				return TEAMS;
			}
			try {
				return valueOf(value.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return TEAMS;
			}
		}
	}

	private enum ActiveSection {
		CHALLENGES("screen.mvce.challenges.active_sections.challenges", 0xFF42D6C8),
		SETTINGS("screen.mvce.challenges.active_sections.settings", 0xFF9D7BFF),
		GOALS("screen.mvce.challenges.active_sections.goals", 0xFFFFC766);

		private final String translationKey;
		private final int accent;

		ActiveSection(String translationKey, int accent) {
			this.translationKey = translationKey;
			this.accent = accent;
		}

		private String translationKey() {
			return translationKey;
		}

		private int accent() {
			return accent;
		}

		private boolean contains(MccUiModels.ChallengeModule module) {
			boolean settings = "basics".equalsIgnoreCase(module.categoryId());
			boolean goals = "goals".equalsIgnoreCase(module.categoryId());
			return switch (this) {
				case CHALLENGES -> !settings && !goals;
				case SETTINGS -> settings;
				case GOALS -> goals;
			};
		}

		private String memoryValue() {
			return name().toLowerCase(Locale.ROOT);
		}

		private static ActiveSection fromMemory(String value) {
			if (value == null) {
				return CHALLENGES;
			}
			try {
				return ActiveSection.valueOf(value.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return CHALLENGES;
			}
		}
	}

	private record TemplatePanel(int x, int top, int width, int bottom, boolean wide) {
		private static TemplatePanel forScreen(int screenWidth, int screenHeight) {
			int availableWidth = Math.max(1, screenWidth - 20);
			int panelWidth = Math.min(680, availableWidth);
			int x = (screenWidth - panelWidth) / 2;
			int bottom = Math.max(213, screenHeight - 10);
			return new TemplatePanel(x, 43, panelWidth, bottom, panelWidth >= 540);
		}
	}

	private record TeamLayout(
		int x,
		int width,
		int gridTop,
		int gridBottom,
		int lowerTop,
		int bottom,
		int playersX,
		int playersWidth,
		int detailX,
		int detailWidth
	) {
		private static TeamLayout forScreen(int screenWidth, int contentBottom) {
			int width = Math.max(1, screenWidth - 20);
			int x = (screenWidth - width) / 2;
			int gridTop = 43;
			int gridBottom = 143;
			int lowerTop = gridBottom + 6;
			int detailWidth = Math.clamp(width * 30 / 100, 240, 300);
			int playersWidth = width - detailWidth - 6;
			int playersX = x;
			int detailX = playersX + playersWidth + 6;
			return new TeamLayout(
				x,
				width,
				gridTop,
				gridBottom,
				lowerTop,
				contentBottom,
				playersX,
				playersWidth,
				detailX,
				detailWidth
			);
		}
	}

	private record Layout(
		boolean wide,
		int categoryX,
		int categoryWidth,
		int listX,
		int listWidth,
		int detailX,
		int detailWidth,
		int contentBottom
	) {
		private static Layout forTechnical(int width, int height) {
			ServerSettingsLayout panels = ServerSettingsLayout.forScreen(width, height, 43);
			return new Layout(
				panels.wide(),
				panels.x(),
				0,
				panels.x(),
				panels.leftWidth(),
				panels.rightX(),
				panels.rightWidth(),
				panels.bottom()
			);
		}

		private static Layout forScreen(int width, int height) {
			int outerWidth = Math.max(1, width - 20);
			int outerX = (width - outerWidth) / 2;
			int bottom = Math.max(143, height - 38 - 5);
			boolean wide = width >= 720;
			if (!wide) {
				return new Layout(false, outerX, 0, outerX, outerWidth, outerX, outerWidth, bottom);
			}
			int categoryWidth = 170;
			int remaining = outerWidth - categoryWidth - 12;
			int listWidth = Math.min(286, Math.max(230, remaining * 42 / 100));
			int detailWidth = remaining - listWidth;
			int listX = outerX + categoryWidth + 6;
			int detailX = listX + listWidth + 6;
			return new Layout(true, outerX, categoryWidth, listX, listWidth, detailX, detailWidth, bottom);
		}
	}
}
