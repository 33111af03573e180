/*
 * Renders the licence screen: a status card driven by the LicenceManager status flow, renewal and
 * purchase links, a clipboard offer, and a self-formatting code field that calls manager.activate.
 * Each activation result is written into local state (busy, error, errorStatus, success,
 * refusedCode), and that state decides which messages and buttons the LazyColumn shows on the next
 * composition. The licence is refreshed each time the screen resumes, and the clipboard is scanned each
 * time the window gains focus. The helper functions map every LicenceStatus to a title, body
 * lines, a short summary and a code. formatDay renders dates in the UI locale, and withoutYear
 * drops the year for dates in the current year.
 */
package app.alrenix.ui.vox

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.alrenix.R
import app.alrenix.i18n.AppLanguage
import app.alrenix.licence.ActivationCode
import app.alrenix.licence.ActivationResult
import app.alrenix.licence.LicenceConfig
import app.alrenix.licence.LicenceManager
import app.alrenix.licence.LicenceRenewal
import app.alrenix.licence.LicenceStatus
import app.alrenix.licence.PurchaseLinks
import app.alrenix.licence.RecordingLicence
import app.alrenix.licence.RenewalReminder
import app.alrenix.licence.ServerStatus
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.common.CvScaffold
import app.alrenix.ui.theme.LocalCvBrand
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun LicenceScreen(onBack: () -> Unit) {
  // System back is routed to the same onBack callback as the scaffold's back arrow.
  BackHandler(onBack = onBack)
  val context = LocalContext.current
  // Remembered so that LicenceManager.get runs once for the life of this composition rather than
  // on every recomposition.
  val manager = remember { LicenceManager.get(context) }
  // Every emission of manager.status recomposes the screen, which recomputes the renewal offer and
  // the state card.
  val status by manager.status.collectAsState()
  val scope = rememberCoroutineScope()

  // The typed code body; a TextFieldValue so reformatting on each keystroke keeps the cursor in place.
  val field = remember { mutableStateOf(TextFieldValue("")) }
  // A snapshot of the text for this composition; onValueChange compares the new text against it,
  // and the Done action and activate button send it.
  val text = field.value.text
  // Set before the coroutine starts and cleared when it ends, so activate ignores taps and IME
  // Done while a request is in flight.
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  // Holds the server reason apart from the message text, so the panel and expired-renewal buttons
  // can branch on the kind of refusal.
  val errorStatus = remember { mutableStateOf<ServerStatus?>(null) }
  val success = remember { mutableStateOf(false) }
  // Once set, the focus effect leaves it alone; only a successful activation clears it, so the
  // same offer stays until then.
  val clipboardCode = remember { mutableStateOf<String?>(null) }
  // The code the server last refused; not cleared by typing, so the renewal button acts on it.
  val refusedCode = remember { mutableStateOf<String?>(null) }

  // Offer a code from the clipboard whenever the window regains focus.
  val windowFocused = LocalWindowInfo.current.isWindowFocused
  val owner = LocalLifecycleOwner.current
  // Recomputed on every recomposition from the status and the wall clock; a null offer hides the
  // top renew button and shows the buy button instead.
  val offer = LicenceRenewal.offer(status, System.currentTimeMillis())

  // Refreshes the licence while the screen is resumed.
  LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshLicence(manager, context) } }

  // Keyed on windowFocused, so the effect reruns on every focus change but only reads while
  // focused, which is when Android allows an app to read the clipboard.
  LaunchedEffect(windowFocused) {
    if (windowFocused && clipboardCode.value == null) {
      // A clipboard code equal to the code already held by the manager is dropped, so the current
      // licence is never offered back.
      clipboardCode.value = readClipboardCode(context)?.takeIf { it != manager.code() }
    }
  }

  // Resolved here because stringResource only works in composition; the activate coroutine below
  // cannot call it.
  val strings = activationErrorStrings()

  /** Sets the typed body with the cursor at its end. */
  fun setBody(newText: String) { field.value = TextFieldValue(newText, TextRange(newText.length)) }

  // Clears the previous outcome before launching. The coroutine runs on the composition's scope,
  // so leaving the screen cancels it.
  fun activate(raw: String) {
    if (busy.value) return
    busy.value = true; error.value = null; errorStatus.value = null; success.value = false
    scope.launch {
      when (val result = manager.activate(raw)) {
        is ActivationResult.Activated -> {
          success.value = true
          // Empties the field and the clipboard offer so the code just activated is neither shown
          // nor offered again.
          setBody("")
          clipboardCode.value = null
          RecordingLicence.clearNotice(context)
        }
        is ActivationResult.Refused -> {
          error.value = strings.forStatus(result.reason, result.retryAfterSec)
          errorStatus.value = result.reason
          // Stores the parsed form of the input, or null if it does not parse; the expired-renewal
          // button below compares it with offer.code.
          refusedCode.value = ActivationCode.parse(raw)
        }
        // Only the message is set; errorStatus stays null from the reset above, so no panel or
        // renewal button appears for a format error.
        ActivationResult.BadFormat -> error.value = strings.format
      }
      busy.value = false
    }
  }

  CvScaffold(
    title = stringResource(R.string.licence_screen_title),
    subtitle = stringResource(R.string.licence_screen_subtitle),
    onBack = onBack,
  ) { inner ->
    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(start = 18.dp, top = inner.calculateTopPadding() + 8.dp, end = 18.dp, bottom = inner.calculateBottomPadding() + 24.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      // The offer is passed in so Active and Expired states can word their body lines around a
      // renewal.
      item { LicenceStateCard(status, offer = offer) }

      // A code closing in: extend it in one tap.
      if (offer != null && PurchaseLinks.allowed) {
        // offer.code may be null; the click then falls back to manager.code(), read at the moment
        // of the tap.
        val code = offer.code
        item {
          Button(
            onClick = { RenewalReminder.openRenewal(context, code ?: manager.code()) },
            modifier = Modifier
              .fillMaxWidth()
              .heightIn(min = 56.dp),
          ) { Text(stringResource(R.string.renew_button), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
          // The hint only shows when there is a code to renew.
          if (code ?: manager.code() != null) {
            Spacer(Modifier.heightIn(min = 6.dp))
            Text(
              text = stringResource(R.string.renew_hint),
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }
      }

      // A polite live region lets screen readers announce the success message without moving
      // focus.
      if (success.value) item {
        Text(
          text = stringResource(R.string.licence_activate_success),
          color = LocalCvBrand.current.success,
          fontWeight = FontWeight.SemiBold,
          modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
      }

      clipboardCode.value?.let { offered ->
        if (ActivationCode.symbols(text).isEmpty()) item {
          CvCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(Icons.Filled.ContentPaste, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
              Spacer(Modifier.width(10.dp))
              Text(stringResource(R.string.licence_clipboard_found, offered), modifier = Modifier.weight(1f))
              // Fills the field with the formatted body, but activates the clipboard string
              // itself, because the captured text is still the old, empty value in this
              // composition.
              TextButton(onClick = { setBody(ActivationCode.formatBody(offered)); activate(offered) }, content = ComposableSingletonsLicenceScreen.clipboardUseButtonLabel)
            }
          }
        }
      }

      item {
        OutlinedTextField(
          value = field.value,
          onValueChange = {
            // Reformats the body and keeps the cursor where ActivationCode puts it.
            val (newText, newCursor) = ActivationCode.formatBodyKeepingCursor(it.text, it.selection.end)
            field.value = TextFieldValue(newText, TextRange(newCursor))
            if (newText != text) { error.value = null; success.value = false }
          },
          modifier = Modifier.fillMaxWidth(),
          textStyle = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
          label = ComposableSingletonsLicenceScreen.fieldLabel,
          placeholder = { Text(stringResource(R.string.licence_field_placeholder)) },
          // The fixed code prefix, drawn inside the field.
          prefix = {
            Text(
              text = ActivationCode.PREFIX,
              style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          },
          supportingText = error.value?.let { { Text(it) } },
          isError = error.value != null,
          singleLine = true,
          keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
          ),
          keyboardActions = KeyboardActions(onDone = { activate(text) }),
        )
      }

      item {
        Button(
          onClick = { activate(text) },
          enabled = !busy.value && ActivationCode.parse(text) != null,
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        ) {
          // While busy, the label is replaced by a spinner and the in-progress text.
          if (busy.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.licence_activating))
          } else {
            Text(stringResource(R.string.licence_activate), style = MaterialTheme.typography.titleMedium)
          }
        }
      }

      // Panel link when the code is bound to another phone or was transferred.
      if (PurchaseLinks.allowed &&
        (errorStatus.value == ServerStatus.BOUND_TO_OTHER_PHONE || errorStatus.value == ServerStatus.TRANSFERRED)
      ) {
        // Appears only after a refusal with one of these two reasons, and disappears on the next
        // attempt because activate resets errorStatus.
        item {
          OutlinedButton(
            onClick = { openUrl(context, LicenceConfig.panelUrl) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsLicenceScreen.openPanelButtonLabel,
          )
        }
      }

      // Expired code: offer to renew it.
      if (PurchaseLinks.allowed && errorStatus.value == ServerStatus.EXPIRED) {
        // Hidden while the renewal offer above already acts on this exact code.
        if (offer == null || refusedCode.value != offer.code) item {
          // Falls back to manager.code() when the refused input did not parse into a code.
          OutlinedButton(
            onClick = { RenewalReminder.openRenewal(context, refusedCode.value ?: manager.code()) },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text(stringResource(R.string.renew_button), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
          }
        }
      }

      // No renewal offer: link to buying a licence.
      if (offer == null && PurchaseLinks.allowed) item {
        OutlinedButton(
          onClick = { openUrl(context, LicenceConfig.buyUrl(context)) },
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        ) {
          Text(stringResource(R.string.licence_buy), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
        }
      }

      item {
        Text(
          text = stringResource(R.string.licence_help),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // PurchaseLinks.allowed gates every external link on this screen, including this panel
        // link.
        if (PurchaseLinks.allowed) {
          TextButton(onClick = { openUrl(context, LicenceConfig.panelUrl) }) { Text(stringResource(R.string.licence_open_panel_text)) }
        }
      }
    }
  }
}

/**
 * Resolves every error message in composition; the arguments are positional, so their order must
 * match the ActivationErrorStrings constructor.
 */
@Composable
private fun activationErrorStrings(): ActivationErrorStrings =
  ActivationErrorStrings(
    stringResource(R.string.licence_error_format),
    stringResource(R.string.licence_error_invalid_code),
    stringResource(R.string.licence_error_bound),
    stringResource(R.string.licence_error_transferred),
    stringResource(R.string.licence_error_revoked),
    stringResource(R.string.renew_error_expired),
    stringResource(R.string.licence_error_too_many),
    stringResource(R.string.licence_error_too_many_minutes),
    stringResource(R.string.licence_error_network),
    stringResource(R.string.licence_error_server),
    stringResource(R.string.licence_error_unknown),
  )

/** Status header shown above the activation form. */
@Composable
fun LicenceStateCard(status: LicenceStatus, offer: LicenceRenewal.Offer? = null) {
  CvCard {
    // Trial, Active (even in grace) and Lifetime get the key icon in the success colour; every
    // other state gets the lock in the error colour.
    val ok = status is LicenceStatus.Trial || status is LicenceStatus.Active || status is LicenceStatus.Lifetime
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Icon(
        imageVector = if (ok) Icons.Filled.Key else Icons.Filled.Lock,
        contentDescription = null,
        tint = if (ok) LocalCvBrand.current.success else MaterialTheme.colorScheme.error,
        modifier = Modifier.size(30.dp),
      )
      Text(licenceTitle(status), style = MaterialTheme.typography.titleLarge)
    }
    Spacer(Modifier.heightIn(min = 6.dp))
    // The list can be empty, for example Active outside grace with no ENDING offer, leaving only
    // the title.
    for (line in licenceLines(status, offer)) {
      Text(
        text = line,
        modifier = Modifier.heightIn(min = 22.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
      )
    }
    // Only statuses that carry a code show it, and always masked; Trial carries none.
    licenceCode(status)?.let { code ->
      Text(
        text = stringResource(R.string.licence_your_code, ActivationCode.mask(code)),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = FontFamily.Monospace,
      )
    }
  }
}

/**
 * Picks the card title for a status. Active in grace gets a title without a date. For Expired, a
 * trial ending is checked first, then a dated title if untilMs is known, otherwise a generic one.
 */
@Composable
fun licenceTitle(status: LicenceStatus): String = when (status) {
  is LicenceStatus.Trial -> stringResource(R.string.licence_state_trial_title)
  is LicenceStatus.Active -> if (status.inGrace) stringResource(R.string.licence_state_grace_title)
    else stringResource(R.string.licence_state_active_title, formatDay(status.untilMs))
  is LicenceStatus.Lifetime -> stringResource(
    if (status.tester) R.string.licence_state_lifetime_tester else R.string.licence_state_lifetime,
  )
  is LicenceStatus.Expired -> if (status.reason == LicenceStatus.Expired.Reason.TRIAL)
    stringResource(R.string.licence_state_trial_ended_title)
  else status.untilMs?.let { stringResource(R.string.licence_state_expired_title_date, formatDay(it)) }
    ?: stringResource(R.string.licence_state_expired_title)
  is LicenceStatus.Transferred -> stringResource(R.string.licence_state_transferred_title)
  is LicenceStatus.Revoked -> stringResource(R.string.licence_state_revoked_title)
  is LicenceStatus.NotVerified -> stringResource(R.string.licence_state_checking_title)
}

/**
 * Builds the body lines under the title. The grace line shows both the licence end and the grace
 * end; the ENDING line needs an Active status outside grace and an offer at that stage; the
 * Expired text depends on whether a renewal offer exists.
 */
@Composable
private fun licenceLines(status: LicenceStatus, offer: LicenceRenewal.Offer?): List<String> = when (status) {
  is LicenceStatus.Trial -> listOfNotNull(
    stringResource(R.string.licence_state_trial_body, daysText(status.daysLeft)),
    if (status.provisional) stringResource(R.string.licence_state_trial_provisional) else null,
  )
  is LicenceStatus.Active -> listOfNotNull(
    if (status.inGrace) stringResource(R.string.licence_state_grace_body, formatDay(status.untilMs), formatDay(status.graceEndsMs)) else null,
    if (!status.inGrace && offer != null && offer.stage == LicenceRenewal.Stage.ENDING) renewEndingText(offer.daysLeft) else null,
  )
  is LicenceStatus.Lifetime -> listOf(stringResource(R.string.licence_state_lifetime_body))
  is LicenceStatus.Expired -> listOf(stringResource(
    if (offer != null) R.string.renew_expired_body else R.string.licence_state_locked_body,
  ))
  is LicenceStatus.Transferred -> listOf(stringResource(R.string.licence_state_transferred_body))
  is LicenceStatus.Revoked -> listOf(stringResource(R.string.licence_state_revoked_body))
  is LicenceStatus.NotVerified -> listOf(stringResource(R.string.licence_state_checking_body))
}

/** One-line licence summary. */
@Composable
fun licenceShort(status: LicenceStatus): String = when (status) {
  is LicenceStatus.Trial -> stringResource(R.string.licence_short_trial, daysText(status.daysLeft))
  is LicenceStatus.Active -> stringResource(R.string.licence_short_active, formatDay(status.untilMs))
  is LicenceStatus.Lifetime -> stringResource(R.string.licence_short_lifetime)
  is LicenceStatus.NotVerified -> stringResource(R.string.licence_short_checking)
  else -> stringResource(R.string.licence_short_needed)
}

/** Localized "N days". */
@Composable
fun daysText(days: Int): String = pluralStringResource(R.plurals.licence_days, days, days)

/** Localized renewal line for the days left. */
@Composable
fun renewEndingText(daysLeft: Int): String =
  pluralStringResource(R.plurals.renew_ending, daysLeft, daysLeft)

/** The code a renewal should act on. */
fun renewalCode(status: LicenceStatus): String? = licenceCode(status)

/**
 * A when with no else branch, so adding a LicenceStatus subtype forces a decision here about which
 * code it exposes.
 */
private fun licenceCode(status: LicenceStatus): String? = when (status) {
  is LicenceStatus.Active -> status.code
  is LicenceStatus.Lifetime -> status.code
  is LicenceStatus.Expired -> status.code
  is LicenceStatus.Transferred -> status.code
  is LicenceStatus.Revoked -> status.code
  is LicenceStatus.NotVerified -> status.code
  is LicenceStatus.Trial -> null
}

/** Formats a day in the UI language. */
@Composable
fun formatDay(epochMs: Long): String = formatDay(epochMs, AppLanguage.uiLocale(stringResource(R.string.app_ui_language)))

/**
 * The epoch is turned into a date in the device time zone, while the locale comes from the
 * argument; the current-year check uses the same zone.
 */
fun formatDay(epochMs: Long, locale: Locale): String {
  val zone = ZoneId.systemDefault()
  val date = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
  // The locale's long-date pattern; the year is dropped for dates in the current year.
  val pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
    FormatStyle.LONG, null, IsoChronology.INSTANCE, locale,
  )
  // For a pattern such as "MMMM d, y", a date in the current year is formatted with "MMMM d"; any
  // other year keeps the full pattern.
  val shortPattern = if (date.year == LocalDate.now(zone).year) withoutYear(pattern) else pattern
  return DateTimeFormatter.ofPattern(shortPattern, locale).format(date)
}

/**
 * Drops the year field from a localized date pattern when it is the first or the last field,
 * then trims the result.
 */
internal fun withoutYear(pattern: String): String {
  // One field of the pattern: the index range of its letters and the letter itself.
  data class Run(val range: IntRange, val char: Char)

  // Letter runs are the pattern's fields; quoted literals are skipped.
  val runs = buildList {
    var i = 0
    while (i < pattern.length) {
      val c = pattern[i]
      // Starts a quoted literal. The inner loop stops on the closing quote, and the i++ at the
      // bottom steps past it.
      if (c == '\'') {
        i++
        // Up to the closing quote; a doubled quote inside is an escaped one.
        while (i < pattern.length) {
          if (pattern[i] == '\'' && pattern.getOrNull(i + 1) != '\'') break
          // A doubled quote inside a literal is skipped as a pair, so it does not end the literal.
          i += if (pattern[i] == '\'') 2 else 1
        }
      } else if (c in 'a'..'z' || c in 'A'..'Z') {
        val start = i
        // Repeated letters form one field, as in "MMMM"; a different letter starts a new run.
        while (i < pattern.length && pattern[i] == c) i++
        add(Run(start until i, c))
        // Skips the shared i++ below, because i already points past the run.
        continue
      }
      i++
    }
  }
  // Only the first run of y, u or Y counts as the year field.
  val year = runs.indexOfFirst { it.char in "yuY" }
  // At least two fields are needed, so removing the year always leaves one field.
  return if (year >= 0 && runs.size >= 2) {
    // Year last: the result keeps everything up to the end of the field before it, so the
    // separator and any literal after the year go too. For "d. MMMM y" the result is "d. MMMM".
    val cut = if (year == runs.lastIndex) pattern.substring(0, runs[year - 1].range.last + 1)
    else if (year == 0) pattern.substring(runs[1].range.first)
    else pattern
    // Trim strips any whitespace left at the ends of the kept part.
    cut.trim()
  } else pattern
}

/**
 * Any exception from clipboard access becomes null. The returns inside the lambda leave
 * readClipboardCode directly, because runCatching is inline.
 */
private fun readClipboardCode(context: Context): String? = runCatching {
  val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
  val clip = clipboard.primaryClip ?: return null
  for (i in 0 until clip.itemCount) {
    // coerceToText turns non-text items such as URIs into text, and the first item that holds a
    // code wins.
    val found = ActivationCode.findIn(clip.getItemAt(i).coerceToText(context))
    if (found != null) return found
  }
  null
}.getOrNull()
