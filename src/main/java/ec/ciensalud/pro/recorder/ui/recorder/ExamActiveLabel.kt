/*
 * Fills a row with the label for an ongoing physical exam: a check icon, an 8 dp gap and one line
 * of text holding the exam number and a hint to tap to finish.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExamActiveLabel(
    examIdx: Int
) {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
        modifier = Modifier.size(19.dp)
    )
    Spacer(Modifier.width(8.dp))
    // examIdx is printed as given, so 2 reads "Examen físico #2 activo". The text stays on one
    // line and ends in an ellipsis when the row is too narrow.
    Text(
        text = "Examen físico #$examIdx activo · Toca para finalizar",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
