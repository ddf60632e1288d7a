/*
 * Drives an edit toolbar whose two shared buttons act as delete and share in preview and as
 * gallery and confirm in edit mode, and which are swapped for a permanent-delete and restore pair
 * in recycle-bin mode. The constructor inflates the layout into this view and caches each button.
 * onFinishInflate then starts a template check whose callback hides the template button when there
 * are no templates or the check fails. Animated switches fade the outgoing views out together,
 * change icons or visibility in that fade's end listener, and then fade the incoming views in, so
 * one switch spans two 150 ms fades.
 */
package org.priroto.snowflake.notes.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrira.android.memo.R;

import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.ui.task.TemplateCheckTask;
import org.priroto.snowflake.notes.widget.NotesImageButton;
import org.priroto.snowflake.notes.widget.anim.AnimationEndListener;

/**
 * Edit toolbar whose buttons change icon or swap places, with a 150 ms fade, depending on
 * preview, edit and recycle-bin mode.
 */
public class ToolbarEdit extends RelativeLayout {

	/**
	 * These two buttons keep one click listener each across modes, so that listener gets clicks in
	 * both the preview role (share, delete) and the edit role (confirm, gallery).
	 */
	private NotesImageButton sendFinishButton;
	private NotesImageButton deleteInsertButton;
	private ImageButton templateCategoryButton;
	/**
	 * Shown only in recycle-bin mode, together with restoreButton, in place of the two shared
	 * buttons.
	 */
	private ImageView deleteCompleteButton;
	private ImageView restoreButton;
	private View backCancelButton;
	
	/**
	 * Read by showPreviewButtons and showEditButtons to choose which buttons fade;
	 * showNormalButtons ignores it.
	 */
	private boolean recycleBinMode = false;
	
	public ToolbarEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing this as the parent attaches the layout's views directly under the toolbar, so
		// the lookups below search that inflated tree.
		View root = LayoutInflater.from(context).inflate(R.layout.toolbar_edit, this);
		backCancelButton = root.findViewById(R.id.back_cancel_button);
		templateCategoryButton = (ImageButton) root.findViewById(R.id.template_category_button);
		deleteInsertButton = (NotesImageButton) root.findViewById(R.id.delete_insert_button);
		sendFinishButton = (NotesImageButton) root.findViewById(R.id.send_finish_button);
		restoreButton = (ImageView) root.findViewById(R.id.restore_button);
		deleteCompleteButton = (ImageView) root.findViewById(R.id.delete_complete_button);
	}
	
	private Animation createFadeAnimation(float from, float to) {
		// Alpha only, with no fill-after set here, so once a fade-out ends the view draws at full
		// opacity again; the end listeners therefore change icons or visibility and start the
		// fade-in right away.
		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setDuration(150);
		return anim;
	}
	/**
	 * All views share one animation, so the end listener runs once for the whole group.
	 * clearAnimation drops any fade still attached to a view.
	 */
	private void fadeOutViews(AnimationEndListener listener, View...views) {
		Animation anim = createFadeAnimation(1F, 0F);
		anim.setAnimationListener(listener);
		for (View view : views) {
			view.clearAnimation();
			view.setAnimation(anim);
		}
		anim.start();
	}
	private void fadeInViews(View...views) {
		Animation anim = createFadeAnimation(0F, 1F);
		for (View view : views) {
			view.clearAnimation();
			view.setAnimation(anim);
		}
		anim.start();
	}
	
	/**
	 * True only when both buttons report the gallery and confirm icons as their previous resource
	 * entry.
	 */
	private boolean isGalleryIconState() {
		Resources r = getContext().getResources();
		String galleryRes = r.getResourceEntryName(R.drawable.ic_gallery);
		String confirmRes = r.getResourceEntryName(R.drawable.ic_confirm);
		return galleryRes.equals(deleteInsertButton.getImageResourceEntryName())
				&& confirmRes.equals(sendFinishButton.getImageResourceEntryName());
	}
	
	private void hideTemplateButton() {
		// The listener is cleared as well, so the hidden button cannot fire.
		templateCategoryButton.setOnClickListener(null);
		templateCategoryButton.setVisibility(View.GONE);
	}
	
	/**
	 * The recycle-bin flag must be set through setRecycleBinMode before this call, because
	 * that flag picks the branch.
	 */
	public void showPreviewButtons(boolean animate) {
		if (isRecycleBinMode()) {
			// 回收站的选择模式比较简单:总是需要显示 '还原'、'删除'两个按钮
			if (animate) {
				// The shared buttons fade out first, and only in the end listener are they
				// replaced by the recycle-bin pair, which then fades in.
				fadeOutViews(new AnimationEndListener() {
					
					@Override
					public void onAnimationEnd(Animation animation) {
						deleteInsertButton.setVisibility(View.GONE);
						sendFinishButton.setVisibility(View.GONE);
						deleteCompleteButton.setVisibility(View.VISIBLE);
						restoreButton.setVisibility(View.VISIBLE);
						fadeInViews(deleteCompleteButton, restoreButton);
					}
				}, deleteInsertButton, sendFinishButton);
			} else {
				// Without animate the same layout applies instantly, with no fade.
				deleteInsertButton.setVisibility(View.GONE);
				sendFinishButton.setVisibility(View.GONE);
				deleteCompleteButton.setVisibility(View.VISIBLE);
				restoreButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (animate) {
				// Only the icons change here and visibility is left as it was, unlike the instant
				// branch below, which also makes both buttons visible.
				fadeOutViews(new AnimationEndListener() {
					
					@Override
					public void onAnimationEnd(Animation animation) {
						deleteInsertButton.setImageResource(R.drawable.ic_delete);
						sendFinishButton.setImageResource(R.drawable.ic_share);
						fadeInViews(deleteInsertButton, sendFinishButton);
					}
				}, deleteInsertButton, sendFinishButton);
			} else {
				sendFinishButton.setImageResource(R.drawable.ic_share);
				deleteInsertButton.setImageResource(R.drawable.ic_delete);
				sendFinishButton.setVisibility(View.VISIBLE);
				deleteInsertButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public boolean isRecycleBinMode() {
		return recycleBinMode;
	}

	/**
	 * Resets at once, with no fade, to share and delete, hiding the recycle-bin pair whatever the
	 * recycle-bin flag says.
	 */
	public void showNormalButtons() {
		restoreButton.setVisibility(View.GONE);
		deleteCompleteButton.setVisibility(View.GONE);
		sendFinishButton.setImageResource(R.drawable.ic_share);
		deleteInsertButton.setImageResource(R.drawable.ic_delete);
		sendFinishButton.setVisibility(View.VISIBLE);
		deleteInsertButton.setVisibility(View.VISIBLE);
	}
	
	public void showEditButtons(boolean animate) {
		// Without animate the gallery and confirm icons show instantly, without a fade.
		if (!animate) {
			deleteInsertButton.setImageResource(R.drawable.ic_gallery);
			sendFinishButton.setImageResource(R.drawable.ic_confirm);
			deleteInsertButton.setVisibility(View.VISIBLE);
			sendFinishButton.setVisibility(View.VISIBLE);
		} else {
			// Coming from recycle-bin mode, the recycle-bin pair fades out and the shared buttons
			// come back as gallery and confirm.
			if (isRecycleBinMode()) {
				fadeOutViews(new AnimationEndListener() {
					
					@Override
					public void onAnimationEnd(Animation animation) {
						deleteCompleteButton.setVisibility(View.GONE);
						restoreButton.setVisibility(View.GONE);
						deleteInsertButton.setVisibility(View.VISIBLE);
						sendFinishButton.setVisibility(View.VISIBLE);
						deleteInsertButton.setImageResource(R.drawable.ic_gallery);
						sendFinishButton.setImageResource(R.drawable.ic_confirm);
						fadeInViews(deleteInsertButton, sendFinishButton);
					}
				}, deleteCompleteButton, restoreButton);
			} else if (!isGalleryIconState()) {
				// Otherwise the buttons fade out so that the icon change happens while they are
				// hidden, and then they fade back in.
				fadeOutViews(new AnimationEndListener() {
					
					@Override
					public void onAnimationEnd(Animation animation) {
						deleteInsertButton.setImageResource(R.drawable.ic_gallery);
						sendFinishButton.setImageResource(R.drawable.ic_confirm);
						fadeInViews(deleteInsertButton, sendFinishButton);
					}
				}, deleteInsertButton, sendFinishButton);
			} else {
				// The icons already read gallery and confirm, so no fade-out or icon change is
				// needed and the buttons only fade in.
				fadeInViews(deleteInsertButton, sendFinishButton);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        
		// 异步查询是否可使用笔记模板,隐藏模板入口
		new TemplateCheckTask(new TemplateCheckTask.TemplateCheckCallback() {
			
			@Override
			public void onResult(boolean hasTemplates) {
				// A positive result leaves the template button as laid out.
				if (!hasTemplates) {
					hideTemplateButton();
				}
			}
			
			@Override
			public void onError(String message) {
				// A failed check is logged and treated the same as having no templates.
				DebugLog.error(message);
				hideTemplateButton();
			}
		}).execute();
	}

	/**
	 * Targets the recycle-bin permanent-delete button, not deleteInsertButton, whose listener is
	 * set by setOnDelOrAddPicClickListener.
	 */
	public void setDeleteClickListener(View.OnClickListener listener) {
		deleteCompleteButton.setOnClickListener(listener);
	}
	
	public void setRecycleBinMode(boolean recycleBinMode) {
		this.recycleBinMode = recycleBinMode;
	}

	public void setOnBackClickListener(View.OnClickListener listener) {
		backCancelButton.setOnClickListener(listener);
		
	}

	public void setOnDelOrAddPicClickListener(View.OnClickListener listener) {
		deleteInsertButton.setOnClickListener(listener);
		
	}

	public void setOnRestoreClickListener(View.OnClickListener listener) {
		restoreButton.setOnClickListener(listener);
		
	}

	public void setOnSendOrFinishClickListener(View.OnClickListener listener) {
		sendFinishButton.setOnClickListener(listener);
		
	}

	/**
	 * If the template check later hides the button, hideTemplateButton clears this listener as
	 * well.
	 */
	public void setOnTemplateClickListener(View.OnClickListener listener) {
		templateCategoryButton.setOnClickListener(listener);
		
	}
}
