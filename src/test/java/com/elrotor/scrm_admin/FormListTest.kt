/*
 * Runs the record list and form screens end to end under Robolectric against the signed-in server
 * session. Each test signs in first, then opens a ListActivity or FormActivity from the intent
 * that a companion start function sends. It fills form rows found by their visible label and
 * checks both the rendered texts and what the server's list endpoints return. Private helpers wrap
 * the recurring steps: launching, finding the add button, opening a row's detail dialog, pressing
 * dialog buttons and saving. Most helpers idle the main looper or wait for text, so asynchronous
 * loads and saves finish before anything is asserted.
 */
package com.elrotor.scrm_admin

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import com.elrotor.scrm_admin.model.Catalog
import com.elrotor.scrm_admin.model.Catalog.ListSpec
import com.elrotor.scrm_admin.model.FormCatalog
import com.elrotor.scrm_admin.model.WriteScope
import com.elrotor.scrm_admin.ui.FormActivity
import com.elrotor.scrm_admin.ui.ListActivity
import java.io.ByteArrayInputStream
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class FormListTest : AppTest() {

    /**
     * The platform customers spec with both view and audit granted. The read-only test shows that
     * audit=false removes the add button, so this copy is the writable variant the other tests
     * rely on.
     */
    private val customers = Catalog.PLATFORM.getValue("customers").list!!.copy(actions = mapOf("view" to true, "audit" to true))
    /**
     * A tag list spec built by hand: the SCRM tags collection, listed by its name column, with
     * writes going to "tags" in the SCRM scope.
     */
    private val tags = ListSpec("标签", Contract.collection("tags"), primary = listOf("name"),
        writeCollection = "tags", writeScope = WriteScope.SCRM)

    /**
     * Runs the tasks queued on the main looper, so work posted by clicks (dialog callbacks,
     * navigation) has happened before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The intent a companion start(ctx, …) sends, taken from a bare host activity. */
    private fun started(start: (Context) -> Unit): Intent =
        Robolectric.buildActivity(Activity::class.java).create().get().also(start).let { nextStarted(it)!! }

    /**
     * setup() runs the activity through create, start and resume. The wait for the title followed
     * by a full-width parenthesis holds until the count has been filled in. The controller is
     * returned so tests can pause and resume the list later.
     */
    private fun openList(spec: ListSpec): ActivityController<ListActivity> =
        Robolectric.buildActivity(ListActivity::class.java, started { ListActivity.start(it, spec) }).setup()
            .also { c -> waitText(c.get(), spec.title + "（") }

    /**
     * Launches the form from whatever intent the given activity started most recently; the !!
     * fails the test if nothing was started.
     */
    private fun openForm(from: Activity): FormActivity = launch(FormActivity::class.java, nextStarted(from)!!)

    /**
     * Returns every view described as "新增", so tests can assert either none or exactly one.
     */
    private fun addButtons(a: Activity) = find(root(a), View::class.java) { it.contentDescription == "新增" }

    /**
     * Clicking a row's text opens its detail dialog, which is then taken as the latest dialog.
     */
    private fun detail(list: ListActivity, row: String): AlertDialog { click(list, row); return latestDialog() }

    /**
     * Idling after the click lets the button handler's posted effects (a confirmation dialog,
     * navigation) run before the caller looks.
     */
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

    /** The first input in the form row labelled [label] (a required label carries " *"). */
    private fun input(a: Activity, label: String): EditText = find(root(a), LinearLayout::class.java) {
        (it.getChildAt(0) as? TextView)?.text?.toString()?.removeSuffix(" *") == label
    }.first().let { find(it, EditText::class.java).first() }

    /**
     * The failure message lists every visible text, so a validation error that kept the form open
     * shows up in the report.
     */
    private fun save(form: FormActivity) { click(form, "保存"); waitUntil("form saved: ${texts(root(form))}") { form.isFinishing } }

    /**
     * Reads the "list" array of a GET response into a Kotlin list of objects; the !! fails if the
     * body is not JSON.
     */
    private fun serverList(path: String) = App.api.get(path).json()!!.getJSONArray("list")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun createdRecordShowsInPlatformAndScrmListsOnReturn() {
        signIn()
        // The same create flow runs once against the platform customer list and once against the
        // SCRM tag list.
        for ((spec, name) in listOf(customers to "测试新客户", tags to "测试新标签")) {
            val c = openList(spec)
            addButtons(c.get()).single().performClick()
            val form = openForm(c.get())
            input(form, "名称").setText(name)
            save(form)
            c.pause().resume() // back from the form: onResume reloads
            waitText(c.get(), name)
        }
        // Only the customer is re-checked on the server; the tag is checked through its list only.
        assertTrue(serverList("/api/data/customers").any { it.optString("name") == "测试新客户" })
    }

    @Test
    fun editFromDetailDialogUpdatesRowInPlace() {
        signIn()
        val c = openList(customers)
        // The neutral button of the detail dialog is the edit action; it starts the form with the
        // record's values filled in.
        press(detail(c.get(), "杭州青禾餐饮管理"), BUTTON_NEUTRAL)
        val form = openForm(c.get())
        assertEquals("李婷", input(form, "联系人").text.toString())
        input(form, "联系人").setText("李婷婷")
        save(form)
        c.pause().resume()
        waitText(c.get(), "联系人 李婷婷")
        // The count stays at 6, so saving an edit replaced the row rather than adding one.
        assertTrue(hasText(c.get(), "客户管理（6）"))
    }

    @Test
    fun deleteFromListDialogAndFromEditForm() {
        signIn()
        val list = openList(customers).get()
        // The negative button asks for confirmation and names the record; the positive button on
        // that second dialog deletes it.
        press(detail(list, "深圳拾光零售连锁"), BUTTON_NEGATIVE)
        assertTrue(dialogText(latestDialog()).contains("将删除：深圳拾光零售连锁"))
        press(latestDialog(), BUTTON_POSITIVE)
        // The title count drops from 6 to 5 once the reload after the delete arrives.
        waitText(list, "客户管理（5）")
        assertFalse(hasText(list, "深圳拾光零售连锁"))

        val tagList = openList(tags).get()
        // For tags, deletion is reached through edit: open the form, press its delete button, then
        // confirm.
        press(detail(tagList, "沉默"), BUTTON_NEUTRAL)
        val form = openForm(tagList)
        click(form, "删除")
        press(latestDialog(), BUTTON_POSITIVE)
        waitUntil("form delete") { form.isFinishing }
        // Only the two other tags remain on the server, in this order.
        assertEquals(listOf("高意向", "会员"), serverList(Contract.collection("tags")).map { it.getString("name") })
    }

    @Test
    fun missingRequiredAndBadPhoneKeepFormOpenAndSendNothing() {
        signIn()
        val c = openList(customers)
        addButtons(c.get()).single().performClick()
        val form = openForm(c.get())
        // Only the phone is filled in, so saving is refused with the missing required name and
        // nothing is sent.
        input(form, "手机号").setText("13900001111")
        click(form, "保存")
        assertTrue(hasText(form, "请填写必填项：名称"))
        input(form, "名称").setText("校验客户")
        // A five-digit number passes the required check but fails the phone format rule.
        input(form, "手机号").setText("12345")
        click(form, "保存")
        assertTrue(hasText(form, "「手机号」手机号格式不正确"))
        // The short sleep plus idle gives a stray request or a finish() time to happen, so the
        // next two assertions would catch it.
        Thread.sleep(200); idle()
        assertFalse(form.isFinishing)
        // The server still holds its 6 customers, so neither save attempt reached it.
        assertEquals(6, serverList("/api/data/customers").size)
    }

    /**
     * The picked document's provider: its type and display name. It hands out no descriptor (size
     * unknown) because closing a real ParcelFileDescriptor needs java.io opened to Robolectric,
     * which this build's JVM does not do; the bytes come from a stream registered for the uri.
     */
    class PngProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * No descriptor is returned; the form reads the bytes through the stream registered on the
         * shadow content resolver instead.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        /**
         * Answers every query with one row whose display name is logo.png, which the form echoes
         * after the upload.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("logo.png")) }
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun pickedImageIsUploadedIntoUrlField() {
        signIn()
        // These are the bytes served for the picked uri; the uploaded URL must later return them
        // unchanged.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0)
        val uri = Uri.parse("content://test.picker/logo")
        // Registering under the authority "test.picker" lets the resolver answer type and name
        // queries for the content uri.
        Robolectric.setupContentProvider(PngProvider::class.java, "test.picker")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        val form = launch(FormActivity::class.java, started { FormActivity.startCreate(it, FormCatalog.of("tenants", true)!!) })
        click(form, "选择文件并上传")
        // Tapping the upload button starts a document picker for result; feeding RESULT_OK with
        // the uri back stands in for the user's choice.
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val url = input(form, "Logo")
        // The upload response's URL, containing "/uploads/", is written into the Logo input, and
        // the preview image loads from it.
        waitUntil("uploaded url: ${texts(root(form))}") { "/uploads/" in url.text.toString() }
        waitUntil("preview") { find(root(form), ImageView::class.java).first().drawable != null }
        assertTrue(texts(root(form)).toString(), hasText(form, "已上传：logo.png"))
        // Fetching that URL directly proves that the stored file matches the picked bytes.
        assertArrayEquals(png, URL(url.text.toString()).readBytes())
    }

    @Test
    fun boldThenItalicSelectionsAreBothSavedAsHtml() {
        signIn()
        val form = launch(FormActivity::class.java, started { FormActivity.startCreate(it, FormCatalog.of("tickets", true)!!) })
        input(form, "标题").setText("加粗测试")
        input(form, "主题").setText("富文本")
        val editor = input(form, "内容")
        editor.setText("hello world")
        // The selection 0..5 covers "hello" and gets bold. The selection 6..11 covers "world" and
        // gets italic. The saved HTML must keep both, so the second format must not drop the
        // first.
        editor.setSelection(0, 5)
        click(form, "B")
        editor.setSelection(6, 11)
        click(form, "I")
        save(form)
        val saved = serverList("/api/data/tickets").first { it.optString("title") == "加粗测试" }
        assertTrue(saved.toString(), saved.getString("content").contains("<b>hello</b> <i>world</i>"))
    }

    @Test
    fun dateDialogWritesClampedIsoDate() {
        signIn()
        val form = launch(FormActivity::class.java, started { FormActivity.startCreate(it, FormCatalog.of("customers", true)!!) })
        val date = input(form, "到期日")
        // Clicking the date field opens a dialog with three inputs, which the zip below fills by
        // position as year, month and day.
        date.performClick(); idle()
        val boxes = find(latestDialog().window!!.decorView, EditText::class.java)
        listOf("2026", "2", "30").zip(boxes).forEach { (v, et) -> et.setText(v) }
        press(latestDialog(), BUTTON_POSITIVE)
        // Day 30 of month 2 is clamped to that month's last day, 28, and written back as a
        // zero-padded ISO date.
        assertEquals("2026-02-28", date.text.toString())
        date.performClick(); idle()
        // Reopening the dialog fills its inputs from the field, with the month zero-padded.
        assertEquals(listOf("2026", "02", "28"), find(latestDialog().window!!.decorView, EditText::class.java).map { it.text.toString() })
    }

    @Test
    fun readOnlyRoleHasNoAddButtonWhileAuditorHasOne() {
        signIn("ops", "Ops@123")
        // Without audit the list hides the add button, shows a read-only badge and leaves the edit
        // button out of the detail dialog.
        val ro = openList(customers.copy(actions = mapOf("view" to true, "audit" to false))).get()
        assertTrue(addButtons(ro).isEmpty())
        assertTrue(hasText(ro, "只读权限"))
        assertFalse(dialogText(detail(ro, "成都悦榕酒店")).contains("编辑"))

        // Signing in again with the default account gives the writable spec exactly one add
        // button.
        signIn()
        val rw = openList(customers).get()
        assertEquals(1, addButtons(rw).size)
        assertTrue(hasText(rw, "可写"))
    }
}
