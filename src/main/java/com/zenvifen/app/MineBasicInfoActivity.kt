/*
 * Lets a signed-in user change their display name and open account deletion, with
 * UserSessionManager as the shared state that is read and updated. onCreate binds the views, wires
 * the buttons, and fills the nickname field from the cached user. Saving checks the input and the
 * login token first. It then sends the new name through UserRepository, reloads the profile, and
 * writes the result back to UserSessionManager.currentUser before finishing. The controls stay
 * disabled while the request runs.
 */
package com.zenvifen.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.model.UserInfo
import com.zenvifen.app.data.model.forLocalStorageAfterServerProfile
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.UserRepository

import kotlinx.coroutines.launch

/**
 * 基本信息：昵称输入、保存、删除账号。
 */
class MineBasicInfoActivity : BaseActivity() {

    private val userRepository = UserRepository()

    private lateinit var btnBack: ImageButton
    private lateinit var etNickname: EditText
    private lateinit var btnSave: Button
    private lateinit var btnDeleteAccount: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_basic_info)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        // Pads the bottom by the larger of the navigation-bar and tappable-element insets (for
        // example 48 and 0 give 48), and returns the insets unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.basic_info_root)) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val tap = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            val bottomPad = maxOf(nav.bottom, tap.bottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomPad)
            insets
        }

        btnBack = findViewById(R.id.btn_back)
        etNickname = findViewById(R.id.et_nickname)
        btnSave = findViewById(R.id.btn_save)
        btnDeleteAccount = findViewById(R.id.btn_delete_account)

        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { onSaveTapped() }
        btnDeleteAccount.setOnClickListener { onDeleteAccountTapped() }

        refillNicknameFromMineHeadline()
    }

    /** 从「我的」呈现的昵称 / 用户名重填输入框（与区头展示来源一致）。 */
    private fun refillNicknameFromMineHeadline() {
        // With no token the field is cleared, so a stale cached user never prefills it.
        if (!UserSessionManager.hasToken) {
            etNickname.setText("")
            return
        }
        val u = UserSessionManager.currentUser
        // Each candidate is trimmed and skipped if blank. For example, a name of "  " with a
        // username of "amy" yields "amy"; if all three are blank, a fixed label is used.
        val shown =
            u?.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: u?.username?.trim()?.takeIf { it.isNotEmpty() }
                ?: u?.tel?.trim()?.takeIf { it.isNotEmpty() }
                ?: "用户"
        etNickname.setText(shown)
    }

    private fun onSaveTapped() {
        // A null text becomes an empty string, so both empty and whitespace-only input hit the
        // check below.
        val name = etNickname.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            showToast(getString(R.string.mine_input_nickname))
            return
        }
        // The login check comes after the nickname check, so an empty field reports the input
        // message even when logged out.
        if (!UserSessionManager.hasToken) {
            showToast(getString(R.string.mine_not_logged_in))
            return
        }
        lifecycleScope.launch {
            // Disabling every control keeps a second tap from starting another update while this
            // one is pending; each branch below re-enables them.
            setUiEnabled(false)
            // After a successful update the profile is fetched again and merged with the cached
            // user. If that fetch fails, only the name of the local copy is patched, and a null
            // currentUser stays null. The screen finishes either way; only an update failure keeps
            // it open with a toast.
            userRepository.updateUserProfile(name).fold(
                onSuccess = {
                    userRepository.fetchUserByUserId().fold(
                        onSuccess = { remote ->
                            UserSessionManager.currentUser =
                                remote.forLocalStorageAfterServerProfile(UserSessionManager.currentUser)
                        },
                        onFailure = {
                            UserSessionManager.currentUser =
                                UserSessionManager.currentUser?.copy(name = name)
                        },
                    )
                    setUiEnabled(true)
                    finish()
                },
                onFailure = { e ->
                    setUiEnabled(true)
                    showToast(e.message ?: "保存失败")
                },
            )
        }
    }

    private fun onDeleteAccountTapped() {
        if (!UserSessionManager.hasToken) {
            showToast(getString(R.string.mine_not_logged_in))
            return
        }
        // Deletion itself happens in another screen; this one only requires a token before opening
        // it.
        startActivity(Intent(this, MineAccountDeletionActivity::class.java))
    }

    private fun setUiEnabled(enabled: Boolean) {
        etNickname.isEnabled = enabled
        btnBack.isEnabled = enabled
        btnSave.isEnabled = enabled
        btnDeleteAccount.isEnabled = enabled
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
