package com.belvetec.ang.ui.mobile

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.util.LogUtil

/**
 * Edits the ruleset at the "position" extra of the stored list; -1 adds one at the end.
 */
class RoutingEditActivity : BaseComponentActivity() {
    private val position by lazy { intent.getIntExtra("position", -1) }
    private val rulesets by lazy { MmkvManager.decodeRoutingRulesets() ?: mutableListOf() }

    // Remarks, domains, IPs, port, protocols, network: held here rather than in the composition
    // so that a picked rules file can fill them.
    private val texts = mutableStateListOf<String>()
    private var outboundTag by mutableStateOf("proxy")
    private var enabled by mutableStateOf(true)

    private val pickRulesFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::readRulesFile)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val rule = rulesets.getOrNull(position) ?: RulesetItem()
        texts += savedInstanceState?.getStringArray("texts")?.toList() ?: listOf(
            rule.remarks.orEmpty(),
            rule.domain.orEmpty().joinToString("\n"),
            rule.ip.orEmpty().joinToString("\n"),
            rule.port.orEmpty(),
            rule.protocol.orEmpty().joinToString(","),
            rule.network.orEmpty(),
        )
        outboundTag = savedInstanceState?.getString("outboundTag") ?: rule.outboundTag
        enabled = savedInstanceState?.getBoolean("enabled") ?: rule.enabled
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray("texts", texts.toTypedArray())
        outState.putString("outboundTag", outboundTag)
        outState.putBoolean("enabled", enabled)
    }

    // A rules file holds one rule per line ('#' starts a comment): IPs and CIDRs join the IP list,
    // everything else the domain list.
    private fun readRulesFile(uri: Uri) {
        val text = runCatching {
            contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.onFailure { LogUtil.e("mg.proxy.client", "Failed to read rules file", it) }.getOrNull()
        if (text == null) {
            AppNotificationManager.show(getString(R.string.toast_failure), AppNotificationType.ERROR)
            return
        }
        val (ips, domains) = splitList(text).filterNot { it.startsWith("#") }.partition(::isIpRule)
        texts[1] = (splitList(texts[1]) + domains).distinct().joinToString("\n")
        texts[2] = (splitList(texts[2]) + ips).distinct().joinToString("\n")
    }

    private fun save() {
        if (texts[0].isBlank()) {
            AppNotificationManager.show(getString(R.string.routing_remarks_required), AppNotificationType.ERROR)
            return
        }
        // Editing keeps the fields this screen does not show (such as locked).
        val rule = (rulesets.getOrNull(position) ?: RulesetItem()).apply {
            remarks = texts[0].trim()
            domain = splitList(texts[1]).ifEmpty { null }
            ip = splitList(texts[2]).ifEmpty { null }
            port = texts[3].trim().ifEmpty { null }
            protocol = splitList(texts[4]).ifEmpty { null }
            network = texts[5].trim().ifEmpty { null }
            outboundTag = this@RoutingEditActivity.outboundTag
            enabled = this@RoutingEditActivity.enabled
        }
        if (position in rulesets.indices) rulesets[position] = rule else rulesets.add(rule)
        MmkvManager.encodeRoutingRulesets(rulesets)
        finish()
    }

    private fun delete() {
        if (position in rulesets.indices) {
            rulesets.removeAt(position)
            MmkvManager.encodeRoutingRulesets(rulesets)
        }
        finish()
    }

    @Composable
    override fun ScreenContent() {
        val labels = listOf(
            R.string.routing_remarks, R.string.routing_domain, R.string.routing_ip,
            R.string.routing_port, R.string.routing_protocol, R.string.routing_network,
        ).map { stringResource(it) }
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.routing_edit_title),
                    onBackClick = { finish() },
                    actions = {
                        if (position in rulesets.indices) {
                            IconButton(onClick = ::delete, content = RoutingEditIcons.deleteIcon)
                        }
                        IconButton(onClick = ::save, content = RoutingEditIcons.saveIcon)
                        IconButton(
                            onClick = { pickRulesFile.launch(arrayOf("text/*", "application/octet-stream")) },
                            content = RoutingEditIcons.chooseFileIcon,
                        )
                    },
                )
            },
        ) { padding ->
            EditorColumn(padding) {
                labels.forEachIndexed { index, label ->
                    // Domains and IPs are lists, one entry per line.
                    EditorTextField(InputField(label, texts[index], singleLine = index !in 1..2), { texts[index] = it })
                }
                Text(stringResource(R.string.routing_outbound))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("proxy", "direct", "block").forEach { tag ->
                        FilterChip(selected = outboundTag == tag, onClick = { outboundTag = tag }, label = { Text(tag) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.routing_enabled), Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                NavigationBarsSpacer()
            }
        }
    }
}

// Entries separated by new lines or commas, trimmed, blanks dropped.
private fun splitList(text: String) = text.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }

private val ipv4Rule = Regex("""\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?""")
private val ipv6Rule = Regex("""[0-9a-fA-F]*:[0-9a-fA-F:]*(/\d{1,3})?""")

private fun isIpRule(line: String) =
    line.startsWith("geoip:") || ipv4Rule.matches(line) || ipv6Rule.matches(line)
