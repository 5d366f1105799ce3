/*
 * Drives a five-step setup flow (background, price anchors, script, voice, go live) around a
 * LiveRenderView preview. Scene data lives in SceneStore and voice settings live in
 * SharedPreferences. Every step change, save and live toggle ends in refreshUi, which reads `live`
 * and `stepIndex` to pick the visible panel, step blocks, nav highlight and summary. While live,
 * speakLoop polls the render view's current cue every 4200 ms and passes it to TtsSpeaker. The
 * Start/Stop buttons and remote ControlAgent commands all go through the same startLive/stopLive
 * pair. Scene edits reload from the store, change the scene, save it and have the render view
 * redraw from the store; most redraws then re-apply anchorEditMode.
 */
package com.midafen.liveassistant

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Outline
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.midafen.liveassistant.control.ControlAgent
import com.midafen.liveassistant.control.ControlServer
import com.midafen.liveassistant.core.AnchorMatcher
import com.midafen.liveassistant.core.GestureKind
import com.midafen.liveassistant.core.SceneStore
import com.midafen.liveassistant.core.TtsSpeaker
import com.midafen.liveassistant.core.UserAnchor
import com.midafen.liveassistant.core.UserScene
import com.midafen.liveassistant.render.LiveRenderView

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 配置助手：5 步引导（背景、价格锚点、话术、音色、开播）+ 状态卡 + 运行时当前话术提示。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Nothing caches a scene: every reader calls store.load() again, and the render view is handed
     * the store itself, so what was last saved is what both sides see.
     */
    private lateinit var store: SceneStore
    /**
     * Must be configured through applyVoiceConfig before speaking, so the current key, voice and
     * cloud choice take effect.
     */
    private lateinit var tts: TtsSpeaker
    /**
     * Created in onCreate; its callback turns remote START_LIVE/STOP_LIVE commands into
     * startLive/stopLive on the UI thread.
     */
    private lateinit var controlAgent: ControlAgent
    private lateinit var controlServer: ControlServer

    // —— 状态卡与预览
    private lateinit var statusBadge: TextView
    private lateinit var statusText: TextView
    private lateinit var previewContainer: FrameLayout
    private lateinit var previewTag: TextView
    private lateinit var renderView: LiveRenderView

    // —— 步骤卡
    private lateinit var stepCard: LinearLayout
    private lateinit var stepNum: TextView
    private lateinit var stepTitle: TextView
    private lateinit var stepState: TextView
    private lateinit var stepSummary: TextView
    /**
     * Written by both speakLoop and updateRunningCue, each with its own placeholder when the cue
     * is blank.
     */
    private lateinit var currentCueText: TextView
    /**
     * Cleared and refilled by buildPointAnchors on every live refresh.
     */
    private lateinit var pointAnchors: LinearLayout
    private lateinit var primaryAction: Button
    private lateinit var stepScroll: ScrollView

    // —— 步骤色块（5 个）
    private lateinit var stepBlocks: List<TextView>
    /**
     * Indexed by stepIndex, and the next-step button reads stepIndex + 1. It must keep five
     * entries, in the same order as stepBlocks and panels.
     */
    private val stepNames = listOf("选背景", "标价格锚点", "写话术", "选音色", "准备开播")
    private val stepShort = listOf("背景", "标价格", "话术", "音色", "开播")

    // —— 配置面板（每个步骤一个）
    private lateinit var panels: List<View>
    /**
     * Visible only while live; it replaces all five step panels.
     */
    private lateinit var panelRunning: View

    // —— 素材、锚点、话术
    private lateinit var scriptEdit: EditText
    private lateinit var anchorText: TextView
    private lateinit var gestureSpinner: Spinner
    private lateinit var btnPickImage: Button
    private lateinit var btnPickVideo: Button
    private lateinit var btnSave: Button
    private lateinit var btnAnchorMode: Button
    private lateinit var btnClearAnchors: Button

    // —— 音色
    private lateinit var voiceSpinner: Spinner
    private lateinit var btnTestVoice: Button

    // —— 云端语音
    private lateinit var apiKeyEdit: EditText
    private lateinit var cloudCheck: CheckBox

    // —— 底部导航
    private lateinit var navTabs: List<TextView>
    private lateinit var btnStart: Button
    private lateinit var btnStop: Button

    // —— 状态
    private var stepIndex = 0          // 0..4
    /**
     * Blocks wizard navigation while true. startLive returns early if it is already set.
     */
    private var live = false
    private var pendingPickerVideo = false
    /**
     * Mirrored into renderView.anchorEditMode after redraws; startLive forces it off.
     */
    private var anchorMode = false
    /**
     * Main-looper handler, so speakLoop runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds "dashscope_key", "use_cloud_tts" and "voice_id". Scene data is kept apart from these,
     * in SceneStore.
     */
    private val prefs by lazy { getSharedPreferences("live_assistant", MODE_PRIVATE) }

    /**
     * Runs first right after startLive posts it, then about every 4.2 s (0 s, 4.2 s, 8.4 s, …).
     * Once live is false it stops reposting itself, and stopLive also removes any pending run.
     */
    private val speakLoop = object : Runnable {
        override fun run() {
            if (live) {
                val cue = renderView.currentCueText()
                // Whatever cue is current gets spoken on each tick, so an unchanged cue is spoken
                // again.
                if (cue.isNotBlank()) tts.speak(cue)
                currentCueText.text = if (cue.isBlank()) "准备中…" else cue
                handler.postDelayed(this, 4200)
            }
        }
    }

    /**
     * Order matters here. Night mode is set before super.onCreate, views are bound before anything
     * reads them, and tts exists before loadPrefs calls applyVoiceConfig.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)   // 固定浅色
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // —— 绑定
        renderView = findViewById(R.id.renderView)
        statusText = findViewById(R.id.statusText)
        statusBadge = findViewById(R.id.statusBadge)
        previewContainer = findViewById(R.id.previewContainer)
        previewTag = findViewById(R.id.previewTag)
        stepCard = findViewById(R.id.stepCard)
        stepNum = findViewById(R.id.stepNum)
        stepTitle = findViewById(R.id.stepTitle)
        stepState = findViewById(R.id.stepState)
        stepSummary = findViewById(R.id.stepSummary)
        currentCueText = findViewById(R.id.currentCueText)
        pointAnchors = findViewById(R.id.pointAnchors)
        primaryAction = findViewById(R.id.primaryAction)
        stepScroll = findViewById(R.id.stepScroll)

        stepBlocks = listOf(
            findViewById(R.id.stepBackground), findViewById(R.id.stepPrice),
            findViewById(R.id.stepScript), findViewById(R.id.stepVoice), findViewById(R.id.stepLive)
        )
        panels = listOf(
            findViewById(R.id.panelBg), findViewById(R.id.panelPrice),
            findViewById(R.id.panelScript), findViewById(R.id.panelVoice), findViewById(R.id.panelLive)
        )
        panelRunning = findViewById(R.id.panelRunning)

        scriptEdit = findViewById(R.id.scriptEdit)
        anchorText = findViewById(R.id.anchorText)
        gestureSpinner = findViewById(R.id.gestureSpinner)
        btnPickImage = findViewById(R.id.btnPickImage)
        btnPickVideo = findViewById(R.id.btnPickVideo)
        btnSave = findViewById(R.id.btnSave)
        btnAnchorMode = findViewById(R.id.btnAnchorMode)
        btnClearAnchors = findViewById(R.id.btnClearAnchors)
        voiceSpinner = findViewById(R.id.voiceSpinner)
        btnTestVoice = findViewById(R.id.btnTestVoice)
        apiKeyEdit = findViewById(R.id.apiKeyEdit)
        cloudCheck = findViewById(R.id.cloudTtsCheck)
        btnStart = findViewById(R.id.btnStart)
        btnStop = findViewById(R.id.btnStop)

        navTabs = listOf(
            findViewById(R.id.navConfig), findViewById(R.id.navScreen),
            findViewById(R.id.navVoice), findViewById(R.id.navSettings)
        )

        store = SceneStore(this)
        // The error callback goes through runOnUiThread, so it may be called from any thread and
        // still update the status line.
        tts = TtsSpeaker(this).apply { onError = { msg -> runOnUiThread { statusText.text = "语音提示：$msg" } } }

        // Listeners are installed before loadPrefs and loadSceneToUi, so the selections those make
        // (checkbox state, voice position) pass through the listeners and write to prefs and to
        // tts.
        setupSpinners()
        loadPrefs()
        loadSceneToUi()

        // The render view reports the tapped position, which is stored as the new anchor's x and
        // y.
        renderView.onAnchorTapped = { x, y -> showAnchorLabelDialog(x, y) }
        // Commands may arrive off the UI thread, hence runOnUiThread. The second callback argument
        // is ignored, and unknown types do nothing.
        controlAgent = ControlAgent("s9-demo-001") { type, _ ->
            when (type) {
                "START_LIVE" -> runOnUiThread { startLive() }
                "STOP_LIVE" -> runOnUiThread { stopLive() }
            }
        }
        controlServer = ControlServer(controlAgent).apply { start() }

        // —— 操作按钮
        btnStart.setOnClickListener { startLive() }
        btnStop.setOnClickListener { stopLive() }
        btnPickImage.setOnClickListener { openPicker(false) }
        btnPickVideo.setOnClickListener { openPicker(true) }
        // bind pairs scripts with anchor strings, and only pairs whose second element is non-blank
        // are counted. For example, three pairs with one non-blank second report 1 automatic
        // match.
        btnSave.setOnClickListener {
            val scene = saveUIConfig()
            val bindCount = AnchorMatcher.bind(scene.scripts, scene.anchors).count { it.second.isNotBlank() }
            statusText.text = "已保存：${scene.scripts.size} 条话术，${scene.anchors.size} 个锚点，$bindCount 条按价格自动匹配。"
            refreshUi()
        }
        btnAnchorMode.setOnClickListener { toggleAnchorMode() }
        btnClearAnchors.setOnClickListener { clearAnchors() }
        // applyVoiceConfig runs first so the sample uses the current spinner, checkbox and key,
        // even if the key field has not lost focus yet.
        btnTestVoice.setOnClickListener {
            applyVoiceConfig()
            tts.speak("来看一下，29块9洗剪吹，到店直接用。")
            statusText.text = "正在试听当前音色。"
        }
        // The key is saved only on focus loss; saveUIConfig also saves it.
        apiKeyEdit.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                prefs.edit().putString("dashscope_key", apiKeyEdit.text.toString().trim()).apply()
                applyVoiceConfig()
            }
        }

        // —— 步骤点击
        setupWizard()
        setupRoundCorners()

        statusText.text = "就绪：先换背景图/视频，再打锚点、改话术、选音色，最后点开始预览。"
        refreshUi()
    }

    private fun setupWizard() {
        // 色块点击：跳到对应步骤（直播中不跳转）
        stepBlocks.forEachIndexed { i, b ->
            b.setOnClickListener {
                if (!live) goToStep(i)
            }
        }
        // 主按钮：引导下一步
        primaryAction.setOnClickListener {
            if (!live) {
                if (stepIndex < 4) {
                    stepIndex++
                    goToStep(stepIndex)
                }
            }
        }
        // 底部导航跳转
        navTabs[0].setOnClickListener { if (live) stopLive(); goToStep(0) }
        navTabs[1].setOnClickListener { if (live) stopLive(); goToStep(1) }
        navTabs[2].setOnClickListener { if (live) stopLive(); goToStep(3) }
        navTabs[3].setOnClickListener { if (live) stopLive(); goToStep(4) }
    }

    /**
     * Out-of-range indices are clamped, so 7 becomes 4 and -1 becomes 0. The step panel is then
     * scrolled back to the top.
     */
    private fun goToStep(index: Int) {
        stepIndex = index.coerceIn(0, 4)
        refreshUi()
        // 滚动顶部
        stepScroll.scrollTo(0, 0)
    }

    private fun setupRoundCorners() {
        // 预览区圆角 16dp
        val radiusPx = resources.displayMetrics.density * 16f
        previewContainer.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        // Without clipToOutline, the outline would shape only the shadow, and the children would
        // not be clipped to the rounded corners.
        previewContainer.clipToOutline = true
    }

    /**
     * 9:16 竖屏预览尺寸：
     * - 配置中宽为屏宽 × 0.38
     * - 直播中放大到屏宽 × 0.5
     */
    private fun refreshPreviewSize() {
        // On a 1080 px wide screen, configuring gives 410 × 728 (1080 × 0.38 = 410.4 → 410, then
        // 410 × 16 / 9 = 728.9 → 728). Live gives 540 × 960.
        val w = resources.displayMetrics.widthPixels
        val targetRatio = if (live) 0.5f else 0.38f
        val targetW = (w * targetRatio).toInt()
        val targetH = (targetW * 16f / 9f).toInt()
        // The new params carry only the size and horizontal centering, replacing whatever params
        // the view had before.
        previewContainer.layoutParams = FrameLayout.LayoutParams(targetW, targetH).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * Rebuilds all state-dependent views from `live` and `stepIndex`. It is called after every
     * change that could alter the step, the live state or the scene summary.
     */
    private fun refreshUi() {
        refreshPreviewSize()
        if (live) {
            // 直播中：所有配置面板隐藏，展示运行面板
            statusBadge.text = "直播中"
            statusBadge.setBackgroundResource(R.drawable.bg_badge_live)
            statusBadge.setTextColor(ContextCompat.getColor(this, R.color.gray_600))
            previewTag.text = "● 直播画面"
            stepCard.setBackgroundResource(R.drawable.bg_card_active)
            panels.forEach { it.visibility = View.GONE }
            panelRunning.visibility = View.VISIBLE
            primaryAction.visibility = View.GONE
            // 前 4 步标为完成，第 5 步为当前
            stepBlocks.forEachIndexed { i, b -> applyStepBlock(b, i, done = i < 4, current = i == 4) }
            stepNum.text = "5"
            stepTitle.text = "正在生成画面与声音"
            stepState.text = "● 运行中"
            // 底部第 2 个 tab 切换为「开播」
            navTabs[1].text = "▶\n开播"
            refreshNav()
            // The cue line and the anchor chips are refreshed only in the live branch.
            updateRunningCue()
            buildPointAnchors()
        } else {
            // 配置中
            statusBadge.text = "配置中"
            statusBadge.setBackgroundResource(R.drawable.bg_badge_config)
            statusBadge.setTextColor(ContextCompat.getColor(this, R.color.brand_red))
            previewTag.text = "● 预览"
            stepCard.setBackgroundResource(R.drawable.bg_card)
            navTabs[1].text = "▤\n画面"
            // 显示当前步骤面板
            panels.forEachIndexed { i, p -> p.visibility = if (i == stepIndex) View.VISIBLE else View.GONE }
            panelRunning.visibility = View.GONE
            // 主按钮
            primaryAction.visibility = if (stepIndex < 4) View.VISIBLE else View.GONE
            // Guarded by the < 4 check so stepNames[stepIndex + 1] stays in range. For example,
            // stepIndex 1 shows the label of step 2 (写话术).
            if (stepIndex < 4) primaryAction.text = "下一步：${stepNames[stepIndex + 1]} →"
            // 步骤色块
            stepBlocks.forEachIndexed { i, b -> applyStepBlock(b, i, done = i < stepIndex, current = i == stepIndex) }
            stepNum.text = (stepIndex + 1).toString()
            stepTitle.text = stepNames[stepIndex]
            stepState.text = stepStateText()
            stepSummary.text = summaryText()
            refreshNav()
        }
    }

    /**
     * `done` is checked before `current`, so a block marked both shows as done.
     */
    private fun applyStepBlock(b: TextView, i: Int, done: Boolean, current: Boolean) {
        when {
            done -> {
                b.text = "✓\n${stepShort[i]}"
                b.setBackgroundResource(R.drawable.bg_step_done)
                b.setTextColor(ContextCompat.getColor(this, R.color.gray_600))
            }
            current -> {
                b.text = "${i + 1}\n${stepShort[i]}"
                b.setBackgroundResource(R.drawable.bg_step_current)
                b.setTextColor(ContextCompat.getColor(this, R.color.brand_red))
            }
            else -> {
                b.text = "${i + 1}\n${stepShort[i]}"
                b.setBackgroundResource(R.drawable.bg_step_todo)
                b.setTextColor(ContextCompat.getColor(this, R.color.gray_400))
            }
        }
    }

    private fun refreshNav() {
        // While live, the 开播 tab (index 1) is always the highlighted one.
        val active = if (live) 1 else {
            when (stepIndex) {
                0 -> 0
                1 -> 1
                3 -> 2
                else -> 3
            }
        }
        navTabs.forEachIndexed { i, tv ->
            val isActive = i == active
            tv.setTextColor(ContextCompat.getColor(this, if (isActive) R.color.brand_red else R.color.gray_400))
        }
    }

    /**
     * Reads the store on each call, so anchor and script counts reflect the last save. When the
     * voice spinner has no selection, its position is out of range and the label falls back to
     * 系统语音.
     */
    private fun stepStateText(): String {
        return when (stepIndex) {
            0 -> ""
            1 -> "已标 ${store.load().anchors.size} 个"
            2 -> "${store.load().scripts.size} 条话术"
            3 -> TtsSpeaker.CLOUD_VOICES.getOrNull(voiceSpinner.selectedItemPosition)?.name ?: "系统语音"
            4 -> ""
            else -> ""
        }
    }

    /**
     * An empty backgroundPath means the built-in demo; otherwise only the file name of the path is
     * shown.
     */
    private fun summaryText(): String {
        val s = store.load()
        val bg = if (s.backgroundPath.isEmpty()) "内置演示图"
        else File(s.backgroundPath).name
        // The elvis fallback sits inside the checked branch, so 云端音色 appears only when cloud voice
        // is on and the position matches no voice.
        val cloudLabel = if (cloudCheck.isChecked) TtsSpeaker.CLOUD_VOICES.getOrNull(voiceSpinner.selectedItemPosition)?.name ?: "云端音色" else "系统语音"
        return "素材：$bg\n锚点：${s.anchors.size} 个 · 话术：${s.scripts.size} 条\n音色：$cloudLabel"
    }

    private fun updateRunningCue() {
        val cue = renderView.currentCueText()
        currentCueText.text = if (cue.isBlank()) "正在准备画面与声音…" else cue
    }

    /**
     * Shows up to three anchor labels as equal-width chips 8 dp apart, with the first marked as
     * the one being pointed at.
     */
    private fun buildPointAnchors() {
        pointAnchors.removeAllViews()
        val s = store.load()
        // These two labels are shown only as chips when no anchors exist; nothing is added to the
        // scene.
        val labels = if (s.anchors.isNotEmpty()) s.anchors.map { it.label } else listOf("29.9", "42.9")
        labels.take(3).forEachIndexed { i, label ->
            val tv = TextView(this).apply {
                text = if (i == 0) "$label ✓ 指向中" else label
                textSize = 12f
                setPadding(12, 8, 12, 8)
                setBackgroundResource(if (i == 0) R.drawable.bg_seg_sel else R.drawable.bg_seg_opt)
                setTextColor(ContextCompat.getColor(
                    this@MainActivity,
                    if (i == 0) R.color.brand_red else R.color.gray_600
                ))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { if (i > 0) marginStart = (8 * resources.displayMetrics.density).toInt() }
            }
            pointAnchors.addView(tv)
        }
    }

    // —— 配置部分

    private fun setupSpinners() {
        // Spinner positions map directly onto GestureKind ordinals in both directions (here and in
        // loadSceneToUi), so this list must keep the enum's order and length.
        val gestureLabels = listOf("小棒指点", "白手套", "不显示")
        gestureSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, gestureLabels)
        gestureSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val g = GestureKind.values().getOrNull(pos) ?: GestureKind.ROD
                // The gesture is saved at once. A live session only swaps the gesture, while
                // configuring redraws the whole scene.
                store.load().apply { gesture = g; store.save(this) }
                if (live) renderView.gesture = g else renderView.showScene(store)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Positions index CLOUD_VOICES directly, so the labels keep the list's order.
        val voiceLabels = TtsSpeaker.CLOUD_VOICES.map { "${it.name}｜${it.label}" }
        val voiceAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, voiceLabels)
        voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        voiceSpinner.adapter = voiceAdapter
        voiceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // An out-of-range position leaves the saved voice and the tts config unchanged.
                val voice = TtsSpeaker.CLOUD_VOICES.getOrNull(pos) ?: return
                prefs.edit().putString("voice_id", voice.id).apply()
                applyVoiceConfig()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        cloudCheck.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("use_cloud_tts", checked).apply()
            applyVoiceConfig()
        }
    }

    /**
     * Cloud voice defaults to on. The saved voice is selected through post, so the selection
     * happens after the current message; its listener then writes voice_id back and calls
     * applyVoiceConfig. An id that is not in the list leaves the spinner where it was.
     */
    private fun loadPrefs() {
        apiKeyEdit.setText(prefs.getString("dashscope_key", "") ?: "")
        cloudCheck.isChecked = prefs.getBoolean("use_cloud_tts", true)
        val savedVoice = prefs.getString("voice_id", "longanchong") ?: ""
        val idx = TtsSpeaker.CLOUD_VOICES.indexOfFirst { it.id == savedVoice }
        if (idx >= 0) voiceSpinner.post { voiceSpinner.setSelection(idx) }
        // This runs before the posted selection, so it applies whatever position the spinner holds
        // at this moment.
        applyVoiceConfig()
    }

    private fun loadSceneToUi() {
        val scene = store.load()
        // One script per line, which is the form saveUIConfig splits back apart.
        scriptEdit.setText(scene.scripts.joinToString("\n"))
        gestureSpinner.setSelection(scene.gesture.ordinal)
        refreshAnchorText(scene)
        renderView.showScene(store)
    }

    /**
     * Lines are trimmed and blank ones dropped, so "  a\n\n b " becomes ["a", "b"]. startLive
     * passes showPreview = false because renderView.startLive draws the scene itself.
     */
    private fun saveUIConfig(showPreview: Boolean = true): UserScene {
        val scene = store.load()
        scene.scripts = scriptEdit.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        scene.gesture = GestureKind.values().getOrNull(gestureSpinner.selectedItemPosition) ?: GestureKind.ROD
        store.save(scene)
        prefs.edit().putString("dashscope_key", apiKeyEdit.text.toString().trim()).apply()
        applyVoiceConfig()
        refreshAnchorText(scene)
        if (showPreview && !live) renderView.showScene(store)
        return scene
    }

    /**
     * Defaults to a fresh load, but callers holding the scene they just saved pass it in.
     */
    private fun refreshAnchorText(scene: UserScene = store.load()) {
        anchorText.text = if (scene.anchors.isEmpty()) "锚点：无。开打点模式后点画面上的价格行。"
        else scene.anchors.joinToString("  ") { it.label }
    }

    /**
     * An empty voiceId is passed when the spinner has no valid selection.
     */
    private fun applyVoiceConfig() {
        val voice = TtsSpeaker.CLOUD_VOICES.getOrNull(voiceSpinner.selectedItemPosition)
        tts.configure(
            key = apiKeyEdit.text.toString().trim(),
            voice = voice?.id ?: "",
            cloud = cloudCheck.isChecked
        )
    }

    /**
     * anchorEditMode is assigned both before and after showScene, so the flag matches anchorMode
     * whatever the redraw does with it.
     */
    private fun toggleAnchorMode() {
        anchorMode = !anchorMode
        renderView.anchorEditMode = anchorMode
        renderView.showScene(store)
        renderView.anchorEditMode = anchorMode
        btnAnchorMode.text = if (anchorMode) "✎ 打点模式：开" else "✎ 打点模式：关"
        btnAnchorMode.setBackgroundResource(if (anchorMode) R.drawable.bg_seg_sel else R.drawable.bg_seg_opt)
        btnAnchorMode.setTextColor(ContextCompat.getColor(
            this, if (anchorMode) R.color.brand_red else R.color.gray_600
        ))
        statusText.text = if (anchorMode) "锚点模式已开：点画面里的价格/地址行，填个名字，比如 29.9。"
        else "锚点模式已关。开始预览后，小棒会按话术里的价格自动指过去。"
        stepState.text = stepStateText()
    }

    private fun showAnchorLabelDialog(x: Float, y: Float) {
        val scene = store.load()
        // Suggests the first number found in the script text; otherwise "价格点 N" with N = anchor
        // count + 1 (two anchors give 价格点 3).
        val guess = AnchorMatcher.extractNumbers(scriptEdit.text.toString()).firstOrNull()
            ?: "价格点 ${scene.anchors.size + 1}"
        val input = EditText(this).apply { setText(guess); inputType = InputType.TYPE_CLASS_TEXT }
        AlertDialog.Builder(this)
            .setTitle("这个点叫什么？")
            .setMessage("建议直接填价格，比如 29.9。话术里讲 29块9 时，小棒会自动指到这里。")
            .setView(input)
            .setPositiveButton("保存锚点") { _, _ ->
                val label = input.text.toString().trim().ifBlank { guess }
                // The anchor is added to the scene loaded when the dialog opened, then saved. Edit
                // mode stays on so more points can be tapped.
                scene.anchors.add(UserAnchor(UUID.randomUUID().toString(), label, x, y))
                store.save(scene)
                renderView.showScene(store)
                renderView.anchorEditMode = true
                refreshAnchorText(scene)
                statusText.text = "已添加锚点「$label」。"
                stepState.text = stepStateText()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Clears all anchors in one pass: save, redraw, restore edit mode, update the anchor text.
     */
    private fun clearAnchors() {
        store.load().apply { anchors.clear(); store.save(this); renderView.showScene(store); renderView.anchorEditMode = anchorMode; refreshAnchorText(this) }
        statusText.text = "锚点已清空。"
        stepState.text = stepStateText()
    }

    private fun openPicker(video: Boolean) {
        pendingPickerVideo = video
        // CATEGORY_OPENABLE limits results to content that openInputStream can read. The request
        // code (2002 video, 2001 image) is what onActivityResult reads back.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = if (video) "video/*" else "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }
        startActivityForResult(intent, if (video) 2002 else 2001)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        val video = requestCode == 2002
        val tmp = File(cacheDir, "picked_${System.currentTimeMillis()}")
        try {
            // A null stream returns early, and finally still deletes the (possibly absent) temp
            // file.
            val stream = contentResolver.openInputStream(uri) ?: return
            stream.use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out, 65536) } }
            store.importBackground(tmp.absolutePath, video)
            renderView.showScene(store)
            renderView.anchorEditMode = anchorMode
            statusText.text = if (video) "背景视频已换好，锚点保持不变。" else "背景图已换好，锚点保持不变。"
            stepSummary.text = summaryText()
        } catch (e: Exception) {
            // Shows the exception message, or the class name when the message is null.
            statusText.text = "导入失败：${e.message ?: e.javaClass.simpleName}"
        } finally { tmp.delete() }
    }

    /**
     * Does nothing if already live. It saves the UI config, turns anchor mode off and sets `live`
     * before posting speakLoop, so the loop's first check passes.
     */
    private fun startLive() {
        if (live) return
        saveUIConfig(showPreview = false)
        anchorMode = false
        btnAnchorMode.text = "✎ 打点模式：关"
        btnAnchorMode.setBackgroundResource(R.drawable.bg_seg_opt)
        btnAnchorMode.setTextColor(ContextCompat.getColor(this, R.color.gray_600))
        live = true
        renderView.startLive(store)
        handler.post(speakLoop)
        statusText.text = "运行中：素材层 + 手势层 + 话术层，声音走当前选中的音色。"
        refreshUi()
        stepScroll.scrollTo(0, 0)
    }

    /**
     * Not guarded by `live`, so it can be called at any time; onDestroy relies on this. It cancels
     * the loop, redraws the static scene and returns the UI to configuration.
     */
    private fun stopLive() {
        live = false
        handler.removeCallbacks(speakLoop)
        renderView.stopLive()
        renderView.showScene(store)
        renderView.anchorEditMode = anchorMode
        statusText.text = "已停止。可以继续改背景、锚点、话术和音色。"
        refreshUi()
        stepScroll.scrollTo(0, 0)
    }

    /**
     * stopLive runs before tts.shutdown, so no pending speakLoop can call into a shut-down
     * speaker.
     */
    override fun onDestroy() { stopLive(); tts.shutdown(); controlServer.close(); super.onDestroy() }
}
