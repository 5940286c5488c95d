package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs
import com.telnotec.agnative.OfficeText
import java.io.File

// Reads the text blocks of the viewed Office document.
internal suspend fun readOfficeText(file: File, viewing: Docs.Viewing): List<OfficeText.Block> =
    OfficeText.read(file, viewing.type, viewing.doc.name)
