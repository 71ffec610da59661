/*
 * Keeps shared composable lambdas as single instances on one object: two draw nothing, one shows
 * the cancel string inside a RowScope, and one shows the connection-details title.
 */
package com.jalrivan.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.jalrivan.app.R

/**
 * Holds the non-capturing composable lambdas used by the scaffolding components.
 */
public object `ComposableSingletons$ScaffoldingKt` {
  internal val `lambda$609233297`: @Composable () -> Unit =
      @Composable {
      }

  internal val `lambda$1831720815`: @Composable RowScope.() -> Unit =
      @Composable {
      }

  internal val `lambda$-1226797151`: @Composable RowScope.() -> Unit =
      @Composable {
        // The text is read from resources during composition, so it follows the current locale.
        Text(text = stringResource(R.string.cancel))
      }

  internal val `lambda$201617850`: @Composable () -> Unit =
      @Composable {
        Text(text = stringResource(R.string.conn_details_title))
      }
}
