package com.zenvifen.app.base

import androidx.appcompat.app.AppCompatActivity

/** 所有页面的基类；状态栏与 insets 由各子类自行处理。 */
open class BaseActivity : AppCompatActivity()
