/*
 * Keeps the editor's value fields in step with the hero chosen in a spinner: on each selection it
 * records the position in a shared index and rewrites every value text from that hero.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Refreshes all value fields when another hero is picked in the editor
internal class HeroSelectedListener(
    val selectedIdx: Ref.IntRef,
    val labels: Array<String>,
    val valueTvs: Array<TextView>,
    val isPercent: BooleanArray,
    val heroes: List<HeroPrg>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // The index lives in an IntRef so code holding the same reference reads the new hero at
        // once.
        selectedIdx.element = pos
        // The loop runs over labels, so valueTvs must have at least as many entries.
        for (i in labels.indices)
            valueTvs[i].text = heroValueText(isPercent, heroes, selectedIdx.element, i)
    }
    /**
     * With nothing selected, the index and texts keep their last values.
     */
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
