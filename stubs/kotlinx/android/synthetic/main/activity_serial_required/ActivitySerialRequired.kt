// Stand-in for the Kotlin Android Extensions synthetic view properties of layout
// activity_serial_required (kotlinx.android.synthetic.main.activity_serial_required): each view
// that SerialRequired reads, found on the activity by its id.
package kotlinx.android.synthetic.main.activity_serial_required

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ru.eldato.barcodescanner.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.listSerials: RecyclerView get() = findViewById(R.id.listSerials)
val Activity.listHolder: View get() = findViewById(R.id.listHolder)
val Activity.itemName: TextView get() = findViewById(R.id.itemName)
val Activity.itemAdvancedName: TextView get() = findViewById(R.id.itemAdvancedName)
val Activity.itemUnit: TextView get() = findViewById(R.id.itemUnit)
val Activity.scanButton: FloatingActionButton get() = findViewById(R.id.scanButton)
