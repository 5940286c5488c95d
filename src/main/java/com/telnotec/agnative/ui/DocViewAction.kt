/*
 * Click callback that keeps a Context and a document, and passes both to Docs.view on each invoke.
 */
package com.telnotec.agnative.ui

import android.content.Context

import com.telnotec.agnative.Docs

internal class DocViewAction constructor(private val ctx: Context, private val d: Docs.Doc) :
    () -> Unit {
    override fun invoke() {
        Docs.view(ctx, d)
    }
}
