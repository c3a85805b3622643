/*
 * A RecyclerView adapter for editing an album: a header row, one row per page, and a trailing add
 * row, all read from and written back into the TextAlbumContentEdit in contentEdit. The header
 * shows the cover, title and music. Each page row shows a background and one EditText per line,
 * reusing those EditTexts when the line count has not changed. Watchers copy typed text back into
 * the title or line objects, and pressing Enter moves focus down the lines of a page. Length
 * limits per line come from the first page of templateDetail. User actions go out through
 * EditListener, where a page index is its adapter position minus one.
 */
package com.pririto.custom.textalbum

import android.graphics.Bitmap
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.download.ImageDownloader
import com.pririto.custom.define.AppLogger
import com.pririto.custom.util.AppUtils

/**
 * 相册编辑列表适配器
 */
class TextAlbumEditAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	companion object {

		private const val TAG = "TextAlbumEditAdapter"

		private const val TYPE_HEADER = 0
		private const val TYPE_LINE = 1
		/**
		 * TYPE_PAGE has the same value as TYPE_LINE, so page rows are created by the TYPE_LINE
		 * branch of onCreateViewHolder.
		 */
		private const val TYPE_PAGE = TYPE_LINE
		private const val TYPE_ADD = 2
	}

	/**
	 * Options shared by all cover and background loads: the default image shows while loading, for
	 * an empty uri and on failure, and RGB_565 keeps decoded bitmaps at two bytes per pixel.
	 */
	private val imageOptions : DisplayImageOptions = DisplayImageOptions.Builder()
			.showImageOnLoading(com.pririto.photoprint.R.drawable.default_img_bg)
			.showImageForEmptyUri(com.pririto.photoprint.R.drawable.default_img_bg)
			.showImageOnFail(com.pririto.photoprint.R.drawable.default_img_bg)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.resetViewBeforeLoading(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build()

	/**
	 * 页面事件回调
	 */
	interface EditListener {
		// Receives the drag tip view of the page row at position 1 each time that row is bound.
		fun onFirstItemDisplay(tipView: View)
		fun onTitleTapped()
		fun onCoverChange()
		fun onMusicTapped()
		// Every page callback receives index = adapter position - 1, which is the page's index in
		// contentEdit.pages.
		fun onBackgroundTapped(position:Int, page:TextAlbumContentEdit.Page)
		fun onLineEnterAtEnd(page: TextAlbumContentEdit.Page)
		fun onDeletePage(position: Int, page:TextAlbumContentEdit.Page)
		fun onErasePage(position: Int, page:TextAlbumContentEdit.Page)
		fun onAddPage()
		// count is the maxLength of the MaxLengthFilter that rejected input.
		fun onTextLimitReached(count: Int)
	}

	var listener: EditListener? = null

	var contentEdit: TextAlbumContentEdit? = null

	/**
	 * Specs from the first template page, looked up by line position for every page; filled only
	 * through the templateDetail setter.
	 */
	private var lineSpecs : List<TemplateDetail.LinesBean>? = null

	private class LineTextWatcher(private val edit: EditText, private val line: TextAlbumContentEdit.LinesBean) : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		}
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		}
		/**
		 * Stores the whole current text after each change, so the line always holds what the
		 * EditText shows.
		 */
		override fun afterTextChanged(s: Editable) = line.setText(s.toString())
	}

	private class TitleTextWatcher(private val contentEdit: TextAlbumContentEdit) : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		}
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		}
		override fun afterTextChanged(s: Editable) = contentEdit.setTitle(s.toString())
	}

	class LineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val bgTipView: View
		val bgImage: ImageView
		val lineContainer: LinearLayout
		val deleteButton: View
		val pageNumberView: TextView
		val changeBgTip:View
		val eraseButton:View

		/**
		 * firstEdit and lastEdit are set only when the line views are rebuilt in bindPage; on
		 * reuse they keep pointing at the existing views.
		 */
		var firstEdit: EditText? = null
		var lastEdit: EditText? = null

		init {
			bgTipView = view.findViewById(com.pririto.photoprint.R.id.txt_bg_tip)
			bgImage = view.findViewById(com.pririto.photoprint.R.id.img_bg)
			lineContainer = view.findViewById(com.pririto.photoprint.R.id.ll_lines)
			deleteButton = view.findViewById(com.pririto.photoprint.R.id.img_delete)
			pageNumberView = view.findViewById(com.pririto.photoprint.R.id.txt_page_number)
			changeBgTip =view.findViewById(com.pririto.photoprint.R.id.txt_change_bg_tip)
			eraseButton=view.findViewById(com.pririto.photoprint.R.id.img_erase)
		}

		fun updatePageNumber() {
			// Position 0 is the header, so the adapter position is the page number, e.g. position
			// 3 shows "第3页"; TextAlbumTouchCallback calls this after a move.
			pageNumberView.text="第${adapterPosition}页"
		}
	}

	class AddViewHolder(view: View) : RecyclerView.ViewHolder(view)
	class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val coverImage: ImageView = view.findViewById(com.pririto.photoprint.R.id.img_article_cover_real)
		val titleView: TextView = view.findViewById(com.pririto.photoprint.R.id.txt_article_title)
		val musicView: TextView = view.findViewById(com.pririto.photoprint.R.id.txt_article_music)
		val changeCoverButton: View = view.findViewById(com.pririto.photoprint.R.id.img_article_cover_change)
	}

	var templateDetail: TemplateDetail? = null
		set(value) {
			field = value
			// Clearing the template also clears lineSpecs, so every line falls back to the default
			// limit of 10.
			lineSpecs = value?.pages?.firstOrNull()?.lines
		}

	override fun getItemCount(): Int {
		if (contentEdit == null) return 0
		// Counts the header and the add row on top of the pages, e.g. 4 pages give 6 items; with
		// null pages only the two fixed rows remain.
		var len = 2
		contentEdit?.let { article ->
			article.pages?.let { pages ->
				len += pages.size
			}
		}
		return len
	}

	override fun getItemViewType(position: Int): Int = when {
		position < 1 -> TYPE_HEADER
		// The add row is always last, so each position between 0 and itemCount - 1 is a page.
		position == itemCount - 1 -> TYPE_ADD
		else -> TYPE_PAGE
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val article = contentEdit
		if(holder is LineViewHolder) {
			bindPage(position, article, holder)
			// Only the first page row reports its drag tip.
			if(position == 1) {
				val dragTipView = holder.itemView.findViewById<View>(com.pririto.photoprint.R.id.v_drag_tip)
				if(dragTipView != null) {
					listener?.onFirstItemDisplay(dragTipView)
				}
			}
		} else if(holder is  AddViewHolder) {
			holder.itemView.setOnClickListener {
				listener?.onAddPage()
			}
		} else if (holder is HeaderViewHolder) {
			if (article == null) {
				holder.coverImage.setImageResource(com.pririto.photoprint.R.drawable.default_img_bg)
				holder.titleView.text=""
				holder.musicView.text=""

				// Clearing the listeners keeps a recycled header from firing callbacks for an
				// album that is no longer bound.
				holder.changeCoverButton.setOnClickListener(null)
				holder.musicView.setOnClickListener(null)
				holder.titleView.setOnClickListener(null)
			} else {
				// A local cover file wins and is wrapped in the file scheme; otherwise coverUrl,
				// then defaultCoverUrl.
				var coverPath = if (!TextUtils.isEmpty(article.coverFile)) {
					ImageDownloader.Scheme.FILE.wrap(article.coverFile)
				} else {
					article.coverUrl?:article.defaultCoverUrl
				}
				ImageLoader.getInstance().displayImage(coverPath, holder.coverImage, imageOptions)
				var musicName = article.music?.title
				if (musicName == null) musicName = ""
				holder.musicView.apply {
					text = musicName
					// The hint appears only when there is no music name.
					hint = (if (TextUtils.isEmpty(holder.musicView.text)) "无背景音乐" else "")
				}
				holder.titleView.setOnClickListener {
					listener?.onTitleTapped()
				}
				holder.changeCoverButton.setOnClickListener {
					listener?.onCoverChange()
				}
				holder.musicView.setOnClickListener {
					listener?.onMusicTapped()
				}
				holder.titleView.apply {
					// The title is limited to 40 UTF-16 units, and hitting the limit is reported
					// through onTextLimitReached(40).
					filters = arrayOf(AppUtils.BlockedCharFilter(), MaxLengthFilter(40))
					val title=article.title
					text = title ?: ""
					// The previous watcher is kept in a view tag so the next bind can remove it;
					// without this, watchers would pile up on the recycled view.
					getTag(com.pririto.photoprint.R.id.edit_text_watcher_tag)?.let { tag ->
						if(tag is TextWatcher) {
							removeTextChangedListener(tag)
						}
					}
					val watcher=TitleTextWatcher(article)
					setTag(com.pririto.photoprint.R.id.edit_text_watcher_tag, watcher)
					addTextChangedListener(watcher)
				}
			}
		}
	}

	/**
	 * 绑定相册项
	 * @param position 位置
	 * @param contentEdit 相册信息
	 */
	private fun bindPage(position: Int, contentEdit: TextAlbumContentEdit?, holder:LineViewHolder) {
		val index = position - 1
		val pages = contentEdit?.pages
		val page = if (pages != null && index >= 0 && index < pages.size) {
			pages[index]
		} else {
			null
		}
		// A missing or out-of-range page clears the row rather than leaving another page's content
		// in it.
		if (page == null) {
			holder.bgImage.setImageResource(com.pririto.photoprint.R.drawable.default_img_bg)
			holder.lineContainer.removeAllViews()
			holder.pageNumberView.text = ""
			holder.changeBgTip.visibility = View.INVISIBLE
		} else {
			holder.pageNumberView.text = "第${position}页"
			holder.deleteButton.setOnClickListener {
				listener?.onDeletePage(index, page)
			}
			holder.eraseButton.setOnClickListener {
				listener?.onErasePage(index, page)
			}

            // The Elvis operator binds tighter than >, so this is (backgroundCount ?: 0) > 0; a
            // null count hides the tip, the background tip and the image.
            val showChangeTip = templateDetail?.backgroundCount?: 0 > 0
			holder.changeBgTip.visibility = if((showChangeTip)) View.VISIBLE else View.INVISIBLE
			holder.bgTipView.visibility = holder.changeBgTip.visibility
			holder.bgImage.visibility = holder.changeBgTip.visibility

			holder.bgImage.apply {
				val bg = page.background
				bg?.let {
					// Source order: filePath, then sourceFilePath (both as file URIs), then the
					// remote url.
					var bgFile = bg.filePath
					if (TextUtils.isEmpty(bgFile)) {
						bgFile = bg.sourceFilePath
					}
					var bgUrl = if (!TextUtils.isEmpty(bgFile)) {
						ImageDownloader.Scheme.FILE.wrap(bgFile)
					} else {
						page.background?.url
					}
					ImageLoader.getInstance().displayImage(bgUrl, holder.bgImage, imageOptions)
					setOnClickListener {
						listener?.onBackgroundTapped(index, page)
					}
				} ?: run {
					// With no background, the null uri makes the loader show the empty-uri default
					// image, and tapping still opens the background choice.
					ImageLoader.getInstance().displayImage(null, holder.bgImage, imageOptions)
					setOnClickListener {
						listener?.onBackgroundTapped(index, page)
					}
				}
			}
			val lines = page.lines
			if (lines == null) {
				holder.lineContainer.removeAllViews()
			} else {
				var lastEditText: EditText? = null
				// Line views are rebuilt only when their count differs from the page's line count;
				// otherwise the existing EditTexts are rebound below.
				if (holder.lineContainer.childCount != lines.size) {
					holder.lineContainer.removeAllViews()
					for (i in 0 until lines.size) {
						val view = LayoutInflater.from(holder.lineContainer.context).inflate(com.pririto.photoprint.R.layout.item_text_album_line, holder.lineContainer, false)
						val edit = view.findViewById<EditText>(com.pririto.photoprint.R.id.edit_line)
						view.tag = edit
						holder.lineContainer.addView(view)
						if(i == 0) {
							holder.firstEdit = edit
						}
						if(i == lines.size - 1) {
							holder.lastEdit = edit
						}
						// Each edit is tagged on the edit before it, so Enter on a line puts the
						// caret at the end of the next line; the last edit has no tag and reports
						// onLineEnterAtEnd.
						lastEditText?.setTag(com.pririto.photoprint.R.id.next_focus_view, edit)
						edit?.setOnKeyListener { v, keyCode, event ->
							if (KeyEvent.KEYCODE_ENTER == keyCode&&KeyEvent.ACTION_UP==event.action) {
								val next = v.getTag(com.pririto.photoprint.R.id.next_focus_view)
								if(next is EditText) {
									next.setSelection(next.text.length)
									next.requestFocus()
								} else {
									listener?.onLineEnterAtEnd(page)
								}
								true
							} else {
								false
							}
						}
						lastEditText = edit
					}
				}
				// Key listeners set while building capture the page of that bind; resetting the
				// last one makes Enter at the end report the page bound now, even when the views
				// were reused.
				holder.lastEdit?.setOnKeyListener { v, keyCode, event ->
					if (KeyEvent.KEYCODE_ENTER == keyCode&&KeyEvent.ACTION_UP==event.action) {
						listener?.onLineEnterAtEnd(page)
						true
					} else {
						false
					}
				}
				for (i in 0 until lines.size) {
					val line = lines[i]
					val edit = holder.lineContainer.getChildAt(i).tag as? EditText
					edit?.apply {
						val maxUnits = lineSpecs?.takeIf { it.isNotEmpty() }?.let {
							val index= if(lines.size>it.size&&i>=it.size)it.size-1 else i
							it[index].maxCount
						} ?: 10
						// A maxCount of 0 or less adds no length filter, leaving only the
						// blocked-character filter.
						filters = if(maxUnits>0) arrayOf(AppUtils.BlockedCharFilter(),MaxLengthFilter(maxUnits))else
							arrayOf(AppUtils.BlockedCharFilter())
						// The old watcher must be removed before setText, or it would write this
						// text into the line object it was bound to before.
						val watcher = getTag(com.pririto.photoprint.R.id.edit_text_watcher_tag)
						if (watcher != null && watcher is TextWatcher) {
							removeTextChangedListener(watcher)
						}
						setText((line.text) ?: "")
						// Lines can be edited only once a template is set.
						setEnabled(templateDetail!=null)
						val l = LineTextWatcher(this, line)
						setTag(com.pririto.photoprint.R.id.edit_text_watcher_tag, l)
						addTextChangedListener(l)
					}
				}
			}
		}
	}

	/**
	 * An inner class, so it can reach the adapter's listener. It counts room left after the
	 * replaced range: maxLength 10, dest length 8, nothing selected and 5 chars typed gives
	 * leftCount 2, so only the first 2 are kept. A cut that would end on a high surrogate drops
	 * that unit so a surrogate pair is never split.
	 */
	inner class MaxLengthFilter(val maxLength: Int) : InputFilter {
		override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence ? {
			val leftCount = maxLength - (dest.length - (dend - dstart))
			if (leftCount <= 0) {
				// Deletions have an empty source, so they are let through without reporting the
				// limit.
				if (source.isNotEmpty()) listener?.onTextLimitReached(maxLength)
				return ""
			} else if (leftCount >= end - start) {
				return null // keep original
			} else {
				val count = leftCount + start
				return if (Character.isHighSurrogate(source[count - 1])) {
					val count2 = count - 1
					if (count2 == start) "" else source.subSequence(start, count2)
				} else {
					source.subSequence(start, count)
				}
			}
		}
	}


	/**
	 * 通知指定位置的页面更新
	 * @param position page position
	 */
	fun notifyPageUpdated(position: Int) {
		// Adds 1 to skip the header row; notifyPageChanged below uses the same mapping.
		notifyItemChanged(position + 1)
	}

	/**
	 * 通知指定位置的页面发生了变化
	 * @param position page position
	 */
	fun notifyPageChanged(position: Int) {
		notifyItemChanged(position + 1)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
		TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(com.pririto.photoprint.R.layout.item_article_edit_header, parent, false))
		TYPE_LINE -> LineViewHolder(LayoutInflater.from(parent.context).inflate(com.pririto.photoprint.R.layout.item_text_album_edit, parent, false))
		TYPE_ADD -> AddViewHolder(LayoutInflater.from(parent.context).inflate(com.pririto.photoprint.R.layout.item_text_album_add, parent, false))
		else -> {
			AppLogger.logWarn(TAG, "不支持的View类型")
			AddViewHolder(LayoutInflater.from(parent.context).inflate(com.pririto.photoprint.R.layout.item_text_album_add, parent, false))
		}
	}
}
