/*
 * Converts a number between hexadecimal, decimal, octal and binary fields, with input coming only
 * from the app's digit and backspace buttons. Each field's TextWatcher pushes its base and text
 * into a PublishSubject, whose stream debounces the pairs, converts them and writes the results
 * into the other fields on the main thread. onStart turns every button into a click Observable and
 * then attaches the field listeners. Focus gain subscribes those observables so clicks edit the
 * focused field, and focus loss or onStop disposes the subscriptions.
 */
package net.lanvivel.baseconverter

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit

private const val TAG : String = "MainActivity"

class MainActivity : AppCompatActivity() {

    /**
     * Receives (base, text) pairs from the field watchers. The init block's stream is its only
     * subscriber.
     */
    var mPublishSubject : PublishSubject<Pair<Int,String>> = PublishSubject.create()
    /**
     * Rebuilt in each onStart, in the same order as mInputButtons. It must be filled before
     * processFocusGain runs, or no buttons get subscribed.
     */
    private var mKeyObservables : ArrayList<Observable<String>> = ArrayList()

    // Bases and the ids of their EditTexts
    val mBaseEditTexts = arrayListOf (
        Pair(16, R.id.editTextHex),
        Pair(10, R.id.editTextDec),
        Pair(8, R.id.editTextOct),
        Pair(2, R.id.editTextBin))

    /**
     * Each digit's index equals its value, which the focus handler uses to enable only digits
     * below the field's base. Backspace must stay last, because that loop stops before the last
     * entry.
     */
    private val mInputButtons = arrayListOf(
            Pair("0", R.id.button0),
            Pair("1", R.id.button1),
            Pair("2", R.id.button2),
            Pair("3", R.id.button3),
            Pair("4", R.id.button4),
            Pair("5", R.id.button5),
            Pair("6", R.id.button6),
            Pair("7", R.id.button7),
            Pair("8", R.id.button8),
            Pair("9", R.id.button9),
            Pair("A", R.id.buttonA),
            Pair("B", R.id.buttonB),
            Pair("C", R.id.buttonC),
            Pair("D", R.id.buttonD),
            Pair("E", R.id.buttonE),
            Pair("F", R.id.buttonF),
            Pair("⌫", R.id.buttonX))

    /**
     * Holds the key subscriptions of the field that currently has focus.
     */
    private val mDisposables: MutableList<Disposable> = ArrayList()
    // Ids of the EditTexts that have their TextWatcher, which stays through a stop and restart
    private val mWatchedEditTexts: MutableSet<Int> = HashSet()

    // Converts a (base, text) pair into (EditText id, text) pairs for all other bases
    private val convertBase = Function<Pair<Int,String>,List<Pair<Int,String>>> { pair ->
        val res: MutableList<Pair<Int,String>> = ArrayList()
        // Empty text, a digit invalid for the base, or a value beyond Int gives null, which clears
        // the other fields. Example: "FF" in base 16 gives 255, written as "255", "377" and
        // "11111111".
        val value: Int? = try { pair.second.toInt(pair.first) } catch(ex: NumberFormatException) { null }

        for (key2editText in mBaseEditTexts) {
            if (key2editText.first != pair.first) {
                // Uppercased so hex output matches the button labels.
                val str : String = if (value != null) {value.toString(key2editText.first).uppercase(Locale.ROOT)} else ""
                res.add(Pair(key2editText.second, str))
            }
        }

        res
    }

    init {
        // Converted values are written to the other EditTexts on the main thread
        mPublishSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .map(convertBase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<Pair<Int, String>>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    // setText fires the target fields' watchers, which publish their new text in
                    // turn. Converting that text gives back the same strings, so each watcher's
                    // lastValue check ends the cycle.
                    override fun onNext(res2texts: List<Pair<Int, String>>) {
                        for (pair in res2texts) {
                            this@MainActivity.findViewById<EditText>(pair.first).setText(pair.second)
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.w(TAG, "onError " + e)
                    }

                    override fun onComplete() {}
                })
    }

    private fun addEditTextListener(editText: EditText) {
        // HashSet.add returns false for an id already present, so a restart does not stack a
        // second watcher. The focus listener below is simply reassigned.
        if (mWatchedEditTexts.add(editText.id)) editText.addTextChangedListener(object : TextWatcher {

            var countChanged = 0
            var startChanged = 0
            var beforeChanged = 0

            var lastValue = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Find the base of this EditText; do nothing unless there is exactly one

                val basesOfEditText = mBaseEditTexts.filter { it.second == editText.id }
                // Fields whose id is not in mBaseEditTexts are ignored.
                if (basesOfEditText.size != 1) return

                // Do not convert the same value twice.

                val curValue = s.toString()

                // Did the text really change?
                if (lastValue != curValue) {
                    // Is the previous text short enough or the new text non-empty?
                    if (lastValue.length <= 5 || curValue.isNotEmpty()) {
                        // If an empty text replaces one longer than five characters, it is not
                        // published and lastValue keeps the old text.
                        mPublishSubject.onNext(Pair(basesOfEditText.first().first, curValue))
                        lastValue = curValue
                    }
                }

                // Records where the change happened so afterTextChanged can place the caret.
                startChanged = start
                beforeChanged = before
                countChanged = count
            }

            override fun afterTextChanged(editable: Editable) {
                // Puts the caret after the inserted text. Example: setText("12") reports start 0
                // and count 2, so the caret goes to 2.
                editText.setSelection(startChanged + countChanged)
            }
        })

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->

            if (hasFocus) {

                processFocusGain(editText)

                // Enable numeric buttons as appropriate
                val basesOfEditText = mBaseEditTexts.filter { it.second == editText.id }
                if (basesOfEditText.size == 1) {
                    // Skips the backspace entry. For base 8, buttons 0–7 are enabled and 8–F are
                    // disabled; base 16 enables them all.
                    for (i in 0 until mInputButtons.size - 1) {
                        findViewById<Button>(mInputButtons[i].second).isEnabled = i < basesOfEditText.first().first
                    }
                }

            } else {
                // Stops the buttons from feeding a field that no longer has focus.
                for (disposable in mDisposables)
                    disposable.dispose()
                mDisposables.clear()
            }
        }

        // The EditText has already been given the focus, thus there is no focus gain event
        if (editText.hasFocus()) {
            processFocusGain(editText)
        }

        // Input comes from the app's own buttons only
        editText.setRawInputType(InputType.TYPE_NULL)
        editText.setTextIsSelectable(true)
    }

    private fun createKeyObservable(val2res : Pair<String,Int>) : Observable<String> {
        // The view is looked up only when the observable is subscribed, on the main thread.
        val button by lazy {findViewById<Button>(val2res.second)}
        // Only one click listener fits on a button, so a second live subscription replaces the
        // first one's listener. Disposing clears the listener.
        return Observable.create { emitter ->
            button.setOnClickListener { _ -> emitter.onNext(val2res.first) }
            emitter.setCancellable {
                button.setOnClickListener(null)
            }
        }
    }

    private fun processFocusGain(editText: EditText) {
        // One subscription per button, each bound to this particular field.
        for (obs : Observable<String> in mKeyObservables) {
            // Subscriptions are disposed on focus loss and in onStop.
            mDisposables.add(obs
                .debounce(100, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Reads the field's current text at click time, so consecutive clicks build on
                    // each other.
                    val text : String = editText.text.toString()
                    // Backspace on an empty field leaves it empty; any other key appends its
                    // label.
                    val newText = if (it == "⌫") {
                        if (text.isEmpty()) ""
                            else text.substring(0, text.length - 1)
                    } else text + it

                    editText.setText(newText)
                }))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onStart() {
        super.onStart()

        // Cleared so a restart does not add duplicate observables for the same buttons.
        mKeyObservables.clear()
        for (key2res in mInputButtons)
            mKeyObservables.add(createKeyObservable(key2res))

        // Must run after the key observables exist, since a field that already has focus
        // subscribes them at once.
        for (base2id in mBaseEditTexts) {
            addEditTextListener(findViewById(base2id.second))
        }
    }

    override fun onStop() {
        super.onStop()

        // Releases the click listeners while the activity is stopped. onStart reattaches them only
        // when a field gains focus or already has it.
        for (disposable in mDisposables) {
            disposable.dispose()
        }
        mDisposables.clear()
    }
}
