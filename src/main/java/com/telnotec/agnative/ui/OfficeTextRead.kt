/*
 * Reads the blocks of the Office document being viewed, with the type and name the viewer holds.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs
import com.telnotec.agnative.OfficeText
import java.io.File

// Reads the text blocks of the viewed Office document; null when it is not a format we parse or
// it could not be read.
internal suspend fun readOfficeText(file: File, viewing: Docs.Viewing): List<OfficeText.Block>? =
    OfficeText.read(file, viewing.type, viewing.doc.name)
