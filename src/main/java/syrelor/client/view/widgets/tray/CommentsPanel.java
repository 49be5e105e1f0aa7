package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Comment;
import syrelor.data.record.Record;
import syrelor.data.record.User;
import syrelor.swing.JTrackedTextArea;
import syrelor.util.AdvancedDateParser;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.ColorTableManager;
import syrelor.util.JTextile;
import syrelor.util.SafeGUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CommentsPanel extends TrackerPanelEnhanced {
	// the tracker session
	private transient TrackerSession session = TrackerSession.getInstance();
	// the record panel
	transient private RecordPanel recordPanel = null;

	// comment count
	private int commentCount = 0;

	// the scroller for comments panel
	private JScrollPane commentsScrollPane;
	// the comments box
	private JEditorPane commentsPane;
	// the scroller for the new comment
	private JScrollPane newCommentScrollPane;
	// the new comment area
	private JTrackedTextArea newComment;
	
	public CommentsPanel(RecordPanel recordPanel) {
		this.recordPanel = recordPanel;
		initialize();
	}

	@Override
	protected void internalInitialize() {
		commentsScrollPane = new JScrollPane();
		commentsPane = new JEditorPane();
		newCommentScrollPane = new JScrollPane();
		newComment = new JTrackedTextArea();

		commentsPane.setEditable(false);
		commentsPane.setContentType("text/html");
		commentsPane.setBackground(ColorTableManager.Colors.COMMENTS_BACKGROUND.color());
		commentsScrollPane.setBackground(ColorTableManager.Colors.COMMENTS_BACKGROUND.color());
		commentsScrollPane.getViewport().add(commentsPane);

		newCommentScrollPane.getViewport().add(newComment);
		newComment.setLineWrap(true);
		newComment.setWrapStyleWord(true);

		setLayout(new GridBagLayout());

		// Extra height is split 5:1 between the comment history and the new-comment box.
		add(commentsScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 5.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(newCommentScrollPane, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Listener
		DocumentListener documentListener = new DocumentListener() {
			// Every edit to the new comment fires an action event with a null command.
			private void fireEvent() {
				ActionEvent event = new ActionEvent(CommentsPanel.this, ActionEvent.ACTION_PERFORMED, null,
						System.currentTimeMillis(), 0);
				fireActionPerformed(event);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				fireEvent();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireEvent();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				fireEvent();
			}
		};

		newComment.getDocument().addDocumentListener(documentListener);

		resetComment();

		TrackerSession.getInstance().getSessionViewMessenger().addViewListener(viewListener);
	}

	@Override
	protected void internalRefreshView() {
		final SimpleDateFormat mdf = new SimpleDateFormat("MM/dd/yyyy");
		final SimpleDateFormat tdf = new SimpleDateFormat("hh:mm:ss a");

		final StringBuffer sb = new StringBuffer();
		sb.append("<html><style>\n");
		// The pane's own font size is written into the CSS so the HTML matches the Swing font.
		sb.append("body { font-family:sans-serif; padding:0 0 0 0; margin: 0 0 0 0; font-size:"
				+ commentsPane.getFont().getSize() + "; }\n");
		sb.append("ul { font-family:sans-serif; font-size:" + commentsPane.getFont().getSize() + "; }\n");
		sb.append("ol { font-family:sans-serif; font-size:" + commentsPane.getFont().getSize() + "; }\n");
		sb.append("p { font-family:sans-serif; font-size:" + commentsPane.getFont().getSize() + "; }\n");
		sb.append("span { font-family:sans-serif; font-size:" + commentsPane.getFont().getSize() + "; }\n");
		sb.append(".comment { padding:0 10 0 0; margin: 0 10 0 0;}\n");
		sb.append(".author { padding:0 0 10 0; margin: 0 0 0 0; font-style:italic; border-bottom:1px solid #dddddd; }\n");
		sb.append("</style><body>\n");

		SafeGUI.run(new Runnable() {
			@Override
			public void run() {
				// The pane is cleared first. With no record it stays empty, because new text is
				// set only inside the branch below.
				commentsPane.setText("");
			}
		});

		commentCount = 0;
		// Fill in the current comments if we have a record
		if (recordPanel.getRecordID() != null) {
			List<RecordID> comments = session.getCommentList(recordPanel.getRecordID());
			Comment lastComment = null;
			for (Record commentRecord : session.getRecords(comments)) {
				Comment comment = (Comment) commentRecord;
				User user = session.getUser(comment.getCreatedBy());
				try {
					// Content goes through JTextile markup and is not escaped; only the author
					// name below is escaped as plain text.
					sb.append("<div class=\"comment\">").append(JTextile.textile(comment.getContent())).append("</div>");
					sb.append("<div class=\"author\">");
					sb.append("--").append(escapeHtml(user.getName()));
					sb.append(" on ").append(AdvancedDateParser.getInstance(null).format(comment.getCreatedDate()));
					sb.append(" at ").append(AdvancedTimeParser.getInstance(null).format(comment.getCreatedDate()));
					sb.append("</div>\n");
				} catch (Exception ex) {
					// Ignore comments that fail to render
				}

				commentCount++;
				lastComment = comment;
			}
			sb.append("</body></html>");

			SafeGUI.run(new Runnable() {
				@Override
				public void run() {
					commentsPane.setText(sb.toString());
					// Moving the caret to the end scrolls the pane to the bottom of the rendered
					// list.
					commentsPane.setCaretPosition(commentsPane.getDocument().getLength());
				}
			});
		}

		// Determine if the user can create a comment
		SafeGUI.run(new Runnable() {
			@Override
			public void run() {
				// Permission is read when the runnable runs, not when the refresh started.
				boolean canCreateComment = session.hasCurrentPermission(Permission.CREATE_COMMENTS);
				newCommentScrollPane.setVisible(canCreateComment);
			}
		});
	}

	/**
	 * Escapes text so it is shown literally inside the comments HTML
	 * 
	 * @param text the text to escape, may be null
	 * @return the escaped text, or null if text is null
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is replaced first so entities from the later replacements are not escaped again.
		// Example: "<" becomes "&lt;", whereas escaping "&" last would turn it into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Gets any new comment text
	 * 
	 * @return the new comment text
	 */
	public String getNewComment() {
		return newComment.getText();
	}

	/**
	 * Resets the new comment box
	 */
	public void resetComment() {
		SafeGUI.run(new Runnable() {
			@Override
			public void run() {
				newComment.setText("");
				newComment.setOriginalText("");
			}
		});
	}

	/**
	 * Gets the number of current comments
	 * 
	 * @return the number of current comments
	 */
	public int getCommentCount() {
		// Fetch comment count if we need to refresh
		if (needsRefresh()) {
			if (recordPanel.getRecordID() != null) {
				// When stale, this queries the back end and leaves the cached commentCount
				// untouched.
				return session.getCommentList(recordPanel.getRecordID()).size();
			}
			// Otherwise return zero comments
			return 0;
		}
		// Return locally stored comment count
		return commentCount;
	}

	/**
	 * Determines if the new comment text has changed
	 * 
	 * @return true if the comment has changed, false otherwise
	 */
	public boolean isCommentChanged() {
		return newComment.isTextChanged();
	}
	
	/**
	 * The view listener
	 */
	private transient ViewListener viewListener = new ViewListener() {
		@Override
		public void handleViewEvent(ViewEvent event) {
			if (event instanceof RecordEvents.SavedRecordEvent) {
				RecordEvents.SavedRecordEvent savedEvent = (RecordEvents.SavedRecordEvent) event;
				if (savedEvent.record instanceof Comment) {
					Comment comment = (Comment) savedEvent.record;
					// Only comments on this panel's record trigger a refresh; a null record ID
					// here never matches.
					if (comment.getCommentRecordID().equals(recordPanel.getRecordID())) {
						refreshView();
						recordPanel.updateView();
					}
				}
			}
		}
	};
}
