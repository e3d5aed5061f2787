/*
 * Forwards every edit of a search field to MainActivity.renderSearchResults, passing the same
 * result container and full item list each time, so each call gets the whole query rather than a
 * change.
 */
package com.elrotor.scrm_admin.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

import com.elrotor.scrm_admin.model.NavItem

class SearchHubWatcher(
    private val resultHost: LinearLayout,
    private val activity: MainActivity,
    private val all: List<Pair<NavItem, Boolean>>,
) : TextWatcher {
    /**
     * A null Editable is passed on as an empty query.
     */
    override fun afterTextChanged(s: Editable?) = activity.renderSearchResults(resultHost, all, s?.toString() ?: "")
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
