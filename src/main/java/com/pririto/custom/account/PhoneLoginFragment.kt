/*
 * Runs a two-step phone login: the user enters a phone number, requests an SMS code through the
 * UMSMS SDK, then submits the code and, if the check passes, hands the phone, the code and the raw
 * SDK response to the host's LoginListener. SDK callbacks never touch views directly; they post
 * Message codes to mHandler, and onMessageReceived updates the send-code button, shows toasts and
 * runs the countdown. The send button is disabled while a request is pending and, after a
 * successful send, for COUNTDOWN_SECONDS ticks driven by delayed handler messages. Title,
 * description and button text can be replaced through setTexts.
 */
package com.pririto.custom.account

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.pririto.custom.bean.BaseFragment
import com.pririto.custom.bean.WeakMessageHandler
import com.pririto.custom.define.AppLogger
import com.pririto.custom.util.AppUtils
import com.pririto.custom.util.StringUtils
import com.pririto.photoprint.R
import com.umeng.sms.UMSMS
import com.umeng.sms.listener.UMSMSCheckListener
import com.umeng.sms.listener.UMSMSCodeListener
import org.json.JSONObject

/**
 * 手机号登录页
 */
class PhoneLoginFragment : BaseFragment() {

    private var titleView: TextView? = null              // 标题
    private var descView: TextView? = null               // 说明
    private var confirmView: TextView? = null            // 登录按钮
    private var codeEditView: EditText? = null               // 验证码输入框
    private var phoneEditView: EditText? = null              // 手机号输入框
    private var codeButton: TextView? = null             // 发送验证码按钮

    private var loginListener: LoginListener? = null        //登录选择
    /**
     * Checked by getVerificationCode, which returns early when it is true.
     */
    private var isLoading = false

    private var hasInitSDK = false
    /**
     * True only while the resend countdown runs; it keeps a failure message from re-enabling the
     * button mid-countdown and stops the MSG_COUNTDOWN loop once cleared.
     */
    private var isTimeCounting = false
    private var timeCount = 0

    /**
     * The SDK listeners post messages here, and onMessageReceived handles them.
     */
    private val mHandler = WeakMessageHandler(this)

    /**
     * Default texts shown until setTexts replaces them; refreshViews copies them into the views
     * once the views exist.
     */
    private var title = "登录口袋冲印"
    private var desc = "未注册手机号验证后即可登录"
    private var confirm = "登录"

    // 初始化视图和绑定
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_phone_login, container, false)

        initViews(v)

        setListeners(v)

        initSDK()

        return v
    }

    // 标记短信服务已初始化
    private fun initSDK() {
        hasInitSDK = true
    }

    // 初始化视图
    private fun initViews(view: View) {

        titleView = view.findViewById(R.id.txt_phone_login_title)
        descView = view.findViewById(R.id.txt_phone_login_tip)
        confirmView = view.findViewById(R.id.txt_phone_login)

        phoneEditView = view.findViewById(R.id.phoneedit)
        AppUtils.prepareEditText(phoneEditView)

        codeButton = view.findViewById(R.id.btn_get_code)

        codeEditView = view.findViewById(R.id.codeedit)

    }

    // 设置绑定
    private fun setListeners(view: View) {

        // 加载已经预设的文字
        refreshViews()

        // 返回按钮
        val returnView = view.findViewById<View?>(R.id.img_phone_login_back)
        // Any view-level back press is routed to finish, so the fragment removes itself rather
        // than the host activity closing.
        returnView?.setOnClickListener { v: View? -> finish() }

        // 获取验证码
        codeButton?.setOnClickListener { v: View? -> getVerificationCode() }

        // 登录
        confirmView?.setOnClickListener { v: View ->
            this.commitVerificationCode(v)
        }

    }

    // 关闭窗口
    private fun finish() {
        // parentFragmentManager throws IllegalStateException when the fragment is not associated
        // with a manager, so removal is skipped in that state.
        if (this.isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    //获取验证码
    private fun getVerificationCode() {
        if (isLoading) return

        val phone = phoneEditView?.text?.toString()

        // Empty input is rejected before any SDK call, so no button disabling or network request
        // happens.
        if (phone == null || phone.isEmpty()) {
            showShortToast("手机号码不能为空")
            return
        }

        if (!StringUtils.isPhoneNumber(phone)) {
            showShortToast("手机号码不正确!")
            return
        }

        try {
            this.getVerificationCode(phone)

            //禁用软键盘
            val imm =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (ex: Exception) {
            AppLogger.logErrorWithTrace(TAG, "getVerificationCode", ex)
            showShortToast("出错了!")
            // Re-enables the button so the user can retry after a local exception.
            codeButton?.isEnabled = true
        }
    }

    //提交验证码
    private fun commitVerificationCode(v: View) {
        hideKeyboard(v)
        val phone = phoneEditView?.text?.toString()
        val code = codeEditView?.text?.toString()

        if (phone == null || phone.isEmpty()) {
            showShortToast("手机号码不能为空!")
            return
        }

        if (code == null || code.isEmpty()) {
            showShortToast("验证码不能为空!")
            return
        }

        hideProgress()

        // Failures are posted as MSG_GET_CODE_FAILED, so a rejected code also re-enables the send
        // button unless a countdown runs. The text is "code:desc", e.g. errcode 3 and desc "x"
        // give "3:x"; null values appear as "null".
        this.commitVerificationCode(phone, code, object : ResultCallback {
            override fun onFailure(errcode: Int?, errdesc: String?) {
                Message.obtain(mHandler, MSG_GET_CODE_FAILED, "$errcode:$errdesc").sendToTarget()
            }

            override fun onSuccess(ret: String) {
                // loginListener is null when the host does not implement LoginListener or after
                // onDetach, and then a successful login has no effect here.
                loginListener?.onLoginSuccess(phone, code, ret)
            }
        })
    }

    //获取验证码
    private fun getVerificationCode(phone: String) {
        //禁用发送按钮
        Message.obtain(mHandler, MSG_DISABLE_BUTTON).sendToTarget()

        //获取验证码
        val getCodeListener: UMSMSCodeListener = object : UMSMSCodeListener {
            override fun getCodeFailed(i: Int, s: String?) {
                Message.obtain(mHandler, MSG_GET_CODE_FAILED, i.toString() + ", " + s).sendToTarget()
            }

            override fun getCodeSuccess(result: String) {
                AppLogger.logDebug(TAG, "获取验证码结果：$result")

                var success = false
                try {
                    val json = JSONObject(result)
                    // A send counts as successful only if the JSON has "success" set to true; a
                    // missing key, false, or unparseable text leads to the failure message with no
                    // obj.
                    if (json.has("success") && json.getBoolean("success")) {
                        success = true
                    }
                } catch (ex: Exception) {
                    AppLogger.logErrorWithTrace(
                        TAG,
                        "请求验证码结果解析异常",
                        ex
                    )
                }

                if (success) {
                    //成功
                    Message.obtain(mHandler, MSG_GET_CODE_SUCCESS).sendToTarget()
                } else {
                    Message.obtain(mHandler, MSG_GET_CODE_FAILED).sendToTarget()
                }
            }
        }
        UMSMS.getVerificationCode(phone, "SMS_487290201", getCodeListener)
    }

    // 提交验证码
    fun commitVerificationCode(phone: String, code: String, callback: ResultCallback?) {
        // Translates the SDK check result into ResultCallback calls; every outcome reaches
        // callback exactly once if it is non-null.
        val commitCodeListener = object : UMSMSCheckListener {
            override fun checkCodeFailed(i: Int, s: String?) {
                if (callback != null) {
                    callback.onFailure(i, s)
                }
            }

            override fun checkCodeSuccess(result: String) {
                AppLogger.logDebug(TAG, "验证验证码结果：$result")

                var success = false
                try {
                    val json = JSONObject(result)
                    if (json.has("success") && json.getBoolean("success")) {
                        // getJSONObject throws when "data" is absent, which the catch turns into a
                        // failure. For example, {"success":true,"data":{"verifyStatus":false}}
                        // ends in onFailure(null, null).
                        val data = json.getJSONObject("data")
                        if (data.has("verifyStatus") && data.getBoolean("verifyStatus")) {
                            success = true
                        }
                    }
                } catch (ex: Exception) {
                    AppLogger.logErrorWithTrace(
                        TAG,
                        "验证验证码结果解析异常",
                        ex
                    )
                }

                if (success) {
                    if (callback != null) {
                        callback.onSuccess(result)
                    }
                } else {
                    if (callback != null) callback.onFailure(
                        null,
                        null
                    )
                }
            }
        }
        UMSMS.commitVerificationCode(phone, code, commitCodeListener)
    }

    // 启动计时器
    private fun startTimer() {
        isTimeCounting = true
        timeCount = COUNTDOWN_SECONDS
        // The first tick is immediate and decrements at once, so the button shows 59 through 1
        // seconds before resetting.
        mHandler.sendEmptyMessage(MSG_COUNTDOWN)
    }

    // 设置文字提示
    fun setTexts(titleValue: String, descValue: String, confirmValue: String) {
        // Views may not exist yet when this is called; refreshViews tolerates null views, and
        // setListeners calls it again after inflation.
        this.title = titleValue
        this.desc = descValue
        this.confirm = confirmValue

        refreshViews()
    }

    // 刷新界面显示，加载文字
    fun refreshViews() {
        titleView?.text = title
        descView?.text = desc
        confirmView?.text = confirm
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("SetTextI18n")
    override fun onMessageReceived(message: Message?) {
        if (message == null) return

        when (message.what) {
            MSG_DISABLE_BUTTON -> {
                codeButton?.isEnabled = false
            }

            MSG_COUNTDOWN -> {
                if (isTimeCounting) {
                    // Each tick decrements, then schedules the next tick one second later. When
                    // the count reaches 0, the label and enabled state are restored and
                    // isTimeCounting is cleared, so the one tick still queued does nothing.
                    timeCount--
                    codeButton?.text = "${timeCount}秒"
                    mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000)
                    if (timeCount <= 0) {
                        timeCount = COUNTDOWN_SECONDS
                        codeButton?.isEnabled = true
                        codeButton?.text = "发送验证码"
                        isTimeCounting = false
                    }
                }
            }

            MSG_GET_CODE_FAILED -> {
                // The button is enabled again, unless a countdown is running, so the user can retry.
                // message.obj may be null when the SDK reported no detail.
                if (!isTimeCounting) codeButton?.isEnabled = true

                // obj is a String for SDK failures; the success-parse path sends none.
                showMessage(message.obj)
            }

            MSG_GET_CODE_SUCCESS -> {
                showShortToast("验证码已经发送")

                // Kept disabled for the whole countdown, which re-enables it when the count
                // reaches 0.
                codeButton?.isEnabled = false

                startTimer()
            }

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        private const val TAG = "PhoneLoginFragment"

        /**
         * Length of the resend lockout, counted in one-second handler ticks.
         */
        private const val COUNTDOWN_SECONDS = 60

        /**
         * Distinct codes that onMessageReceived switches on; any other value is ignored.
         */
        private const val MSG_DISABLE_BUTTON = 0x03
        private const val MSG_COUNTDOWN = 0x05
        private const val MSG_GET_CODE_FAILED = 0x06
        private const val MSG_GET_CODE_SUCCESS = 0x07

        // 创建实例的静态方法
        @JvmStatic
        fun newInstance(): PhoneLoginFragment {
            return PhoneLoginFragment()
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // 登录监听器接口
    interface LoginListener {
        fun showDialog(title: String, message: String)
        fun onLoginSuccess(phone: String, code: String, ret: String)
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity supplies the listener; a host that does not implement LoginListener
        // leaves it null.
        loginListener = context as? LoginListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDetach() {
        // Cleared so SDK responses arriving after detach no longer reach the former host.
        loginListener = null

        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
