/*
 * Names the three choices the record action sheet reports, one per button.
 */
package com.zenvifen.app.widget

enum class RecordAction { EDIT, MOVE_TO_FOLDER, DELETE }
