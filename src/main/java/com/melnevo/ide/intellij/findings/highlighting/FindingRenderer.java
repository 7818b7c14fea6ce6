/*
 * Draws finding markers in the project's selected text editor. It subscribes to the finding fetch
 * state service when the project opens and unsubscribes when it closes. When a fetch succeeds for
 * a file, the work is moved to the event dispatch thread, and the file must belong to the project
 * and be shown in the selected editor. The findings are then turned into a map from 0-based line
 * to the findings covering that line. This class's old highlighters are replaced with one range
 * highlighter per line, each carrying a FindingGutterRenderer. Failed, outdated and started
 * fetches change nothing.
 */
package com.melnevo.ide.intellij.findings.highlighting;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.project.ProjectUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.ListMap;

public class FindingRenderer implements ProjectManagerListener, IFindingsListener {

	/**
	 * Tags each highlighter this class creates, so that updateHighlighting removes only its own.
	 */
	private static final Key<Boolean> MELNEVO_FINDING_HIGHLIGHTER = Key
			.create(FindingRenderer.class.getName());
	/**
	 * Marks editors whose gutter already has the hint-hiding mouse listener.
	 */
	private static final Key<Boolean> MELNEVO_GUTTER_LISTENER = Key
			.create(FindingRenderer.class.getName() + ".gutterListener");
	/**
	 * Set in projectOpened before the listener is registered, so callbacks always see it.
	 */
	private Project project;
	private IFindingFetchStateService findingStateService;

	@Override
	public void projectOpened(@NonNull Project project) {
		this.project = project;

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		findingStateService = serviceRegistry
				.getService(IFindingFetchStateService.class);
		findingStateService.addListener(this);
	}

	@Override
	public void projectClosed(@NonNull Project project) {
		// Requires projectOpened to have run on this instance, since that is where
		// findingStateService is set.
		findingStateService.removeListener(this);
	}

	private static ListMap<Integer, Finding> populateFindingsMap(List<Finding> findings) {
		ListMap<Integer, Finding> findingListMap = new ListMap<>();

		for (Finding finding : findings) {

			// Finding lines are treated as 1-based.
			int start = finding.getFirstLine();
			int end = finding.getLastLine();

			// Convert to 0-based editor lines; a line of 0 is kept as is.
			if (start != 0) {
				start -= 1;
			}

			if (end == 0) {
				findingListMap.add(start, finding);
				continue;
			}

			end -= 1;

			while (start <= end) {
				findingListMap.add(start, finding);
				start += 1;
			}
		}

		return findingListMap;
	}

	private static boolean isSourceCodeEditor(EditorEx editor) {
		EditorKind editorKind = editor.getEditorKind();
		// Only main and untyped editors get markers; other kinds, such as console or preview
		// editors, are skipped.
		return EditorKind.MAIN_EDITOR == editorKind
				|| EditorKind.UNTYPED == editorKind;
	}

	private static void markEditor(EditorEx editor, ListMap<Integer, Finding> findingListMap) {
		// Do not mark non-source code editors
		if (!isSourceCodeEditor(editor)) {
			return;
		}

		// Highlighting is refreshed on every call, even when the gutter listener is already
		// installed.
		updateHighlighting(editor, findingListMap);

		// The listener is added only once per editor.
		if (Boolean.TRUE.equals(editor.getUserData(MELNEVO_GUTTER_LISTENER))) {
			return;
		}
		editor.putUserData(MELNEVO_GUTTER_LISTENER, Boolean.TRUE);
		editor.getGutterComponentEx().addMouseListener(new MouseAdapter() { //hides the hint again once the mouse pointer leaves the gutter
			@Override
			public void mouseExited(MouseEvent e) {
				// Hides hints that close on another hint, which includes the gutter hint shown by
				// FindingGutterRenderer.
				final int flags = HintManager.HIDE_BY_ANY_KEY | HintManager.HIDE_BY_TEXT_CHANGE | HintManager.HIDE_BY_OTHER_HINT | HintManager.HIDE_BY_SCROLLING;
				if (HintManager.getInstance().hasShownHintsThatWillHideByOtherHint(false)) {
					HintManager.getInstance().hideHints(flags, true, true);
				}
			}
		});
	}

	private static void updateHighlighting(EditorEx editor,
										   ListMap<Integer, Finding> findingListMap) {
		MarkupModel model = editor.getMarkupModel();

		// First remove all already existing highlighters
		Arrays.stream(model.getAllHighlighters())
				.filter(rangeHighlighter -> Boolean.TRUE.equals(rangeHighlighter.getUserData(MELNEVO_FINDING_HIGHLIGHTER)))
				.forEach(model::removeHighlighter);

		// A null or empty map clears the old markers and adds none.
		if (findingListMap == null || findingListMap.size() == 0) {
			return;
		}
		// Create and add to the model the rangeHighlighters for the editor
		int modelLineCount = editor.getDocument().getLineCount();
		Stream<Integer> currentLineNumbers = findingListMap.getKeys()
				.stream().filter(i -> i < modelLineCount);

		// Despite its name, this is the full text length; it is only used to clamp end offsets.
		int documentLengthWithoutLastLine = editor.getDocument().getTextLength() ;
		currentLineNumbers.forEach(linenumber -> {
			int lineStartingOffset = editor.getDocument().getLineStartOffset(linenumber);
			// Each highlighter spans one character from the line start, and LINES_IN_RANGE extends
			// it to the whole line. On an empty last line the +1 would pass the end of the text.
			// For example, a line starting at offset 50 in 50 characters of text gives the range
			// 50..50.
			int lineEndingOffset = lineStartingOffset + 1;

			if (lineEndingOffset > documentLengthWithoutLastLine) {
				lineEndingOffset = documentLengthWithoutLastLine;
			}
			renderCodeLineMarkings(editor, findingListMap, model, linenumber, lineStartingOffset, lineEndingOffset);
		});
	}

	private static void renderCodeLineMarkings(EditorEx editor,
											   ListMap<Integer, Finding> findingListMap, MarkupModel model, int linenumber, int startOffset,
											   int endOffset) {
		RangeHighlighter highlighter = model.addRangeHighlighter(
				startOffset,
				endOffset, 6100, null,
				HighlighterTargetArea.LINES_IN_RANGE);
		// The tag is set before the layer check, so even skipped highlighters are removed on the
		// next update.
		highlighter.putUserData(MELNEVO_FINDING_HIGHLIGHTER, Boolean.TRUE);
		if (highlighter.getLayer() == -1) {
			// skip highlighters without a valid layer
			return;
		}

		// The renderer gets every finding mapped to this line, so one marker stands for several
		// findings.
		highlighter.setLineMarkerRenderer(new FindingGutterRenderer(editor, findingListMap.getCollection(linenumber)));
	}

	@Override
	public void onFindingsFetchStarted(ResourceReference resource) {
		// nothing to do
	}

	@Override
	public void onFindingsFetchSucceeded(ResourceReference resourceReference, List<Finding> findings) {
		// Editor and file lookups run later on the event dispatch thread.
		ApplicationManager.getApplication().invokeLater(() -> {
			// The file is looked up by the resource's URI path; this yields null when the local
			// file system has no such file.
			VirtualFile resource = LocalFileSystem.getInstance()
					.findFileByPath(resourceReference.toUri().getPath());
			if (findings == null || resource == null
					|| !ProjectUtils.belongsToProject(resource, project)) {
				return;
			}

			FileEditorManager manager = FileEditorManager
					.getInstance(project);
			// Only the selected text editor is marked, so findings for files open only in other
			// tabs are not drawn.
			Editor selectedEditor = manager.getSelectedTextEditor();
			if (selectedEditor == null) {
				return;
			}

			FileDocumentManager documentManager = FileDocumentManager
					.getInstance();
			VirtualFile openFile = documentManager.getFile(selectedEditor.getDocument());
			if (!resource.equals(openFile)) {
				return;
			}

			ListMap<Integer, Finding> findingListMap = populateFindingsMap(findings);

			// Editors that aren't EditorEx are skipped without markers.
			if (selectedEditor instanceof EditorEx) {
				markEditor((EditorEx) selectedEditor, findingListMap);
			}
		});
	}

	@Override
	public void onFindingsFetchFailed(ResourceReference resource, EFindingFetchError error,
									  String errorMessage) {
		// ignore
	}

	@Override
	public void onFindingsFetchOutdated(ResourceReference resource) {
		// ignore
	}
}
