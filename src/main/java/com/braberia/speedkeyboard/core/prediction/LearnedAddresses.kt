/*
 * Learns email addresses and website hosts the user types and offers them back as completions.
 * parse validates input and normalizes it, and every other method relies on it. observe merges a
 * stored list, drops invalid or stale rows, bumps the count for the new value and caps the list
 * size. suggest reads those rows back for a typed prefix, and prefix extracts that prefix from the
 * text around the cursor. Days are plain numbers compared against a 90-day window.
 */
package com.braberia.speedkeyboard.core.prediction

object LearnedAddresses {
	const val MAX_ENTRIES = 200
	const val MAX_STORE_BYTES = 128 * 1024
	const val MAX_LENGTH = 120
	const val MAX_COUNT = 10_000
	/**
	 * valid rejects entries whose day is earlier than the given day minus this.
	 */
	const val MAX_AGE_DAYS = 90L

	enum class Kind { EMAIL, WEBSITE }

	data class Address(val value: String, val kind: Kind)

	fun parse(value: String): Address? {
		val length = value.length
		// Only printable ASCII without spaces is accepted.
		if (length !in 4..MAX_LENGTH || value.any { it.code !in 33..126 }) return null

		if ('@' in value) {
			if (value.count { it == '@' } != 1) return null
			val local = value.substringBefore('@')
			val domain = value.substringAfter('@')
			if (
				local.length !in 1..64 ||
				!local.matches(localPart) ||
				local.startsWith('.') ||
				local.endsWith('.') ||
				".." in local ||
				!publicHost(domain)
			) return null
			return Address("${local}@${domain.lowercase()}", Kind.EMAIL)
		}

		var host = value
		var protocol = ""
		when {
			host.startsWith("https://", true) -> {
				protocol = "https://"
				host = host.substring(8)
			}
			host.startsWith("http://", true) -> {
				protocol = "http://"
				host = host.substring(7)
			}
		}
		val trailing = host.endsWith('/')
		if (trailing) host = host.dropLast(1)
		if (!publicHost(host)) return null
		return Address("${protocol}${host.lowercase()}${if (trailing) "/" else ""}", Kind.WEBSITE)
	}

	private val localPart = Regex("[A-Za-z0-9_+.-]+")
	/**
	 * Each label is 1 to 63 characters and cannot start or end with a hyphen.
	 */
	private val hostLabel = Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
	private val publicSuffix = Regex("[A-Za-z]{2,24}")
	private val privateSuffixes = setOf(
		"local", "localhost", "internal", "intranet",
		"lan", "home", "test", "invalid", "example"
	)

	// A host with at least two labels whose last label looks like a public top-level domain.
	private fun publicHost(host: String): Boolean {
		if (host.length !in 4..MAX_LENGTH || host.endsWith('.') || host.startsWith('.')) return false
		val labels = host.split('.')
		return labels.size >= 2 &&
			labels.all(hostLabel::matches) &&
			labels.last().matches(publicSuffix) &&
			labels.last().lowercase() !in privateSuffixes
	}

	fun valid(entry: LearnedAddress, day: Long): Boolean {
		if (entry.count !in 1..MAX_COUNT) return false
		if (day < 0) return false
		// For day 100, entries from day 10 through 100 pass. Future days fail, and the lower bound
		// is clamped at 0.
		val earliest = maxOf(0L, day - MAX_AGE_DAYS)
		// Re-parsing and comparing means only values already in normalized form survive.
		return entry.day in earliest..day && parse(entry.value)?.value == entry.value
	}

	fun observe(
		old: List<LearnedAddress>,
		value: String,
		day: Long,
	): List<LearnedAddress> {
		val address = parse(value) ?: return old
		if (day < 0) return old
		val rows = linkedMapOf<String, LearnedAddress>()
		// Duplicate values are merged, keeping the higher count and the later day.
		for (entry in old.filter { valid(it, day) }) {
			rows[entry.value] = rows[entry.value]?.let {
				entry.copy(
					count = maxOf(it.count, entry.count),
					day = maxOf(it.day, entry.day),
				)
			} ?: entry
		}
		val current = rows[address.value]
		rows[address.value] = LearnedAddress(
			value = address.value,
			count = (current?.count ?: 0).inc().coerceAtMost(MAX_COUNT),
			day = day,
		)
		// Rows are ordered newest first, then most used, then alphabetically, so truncation drops
		// the oldest rows.
		return rows.values
			.sortedWith(
				compareByDescending<LearnedAddress> { it.day }
					.thenByDescending { it.count }
					.thenBy { it.value },
			)
			.take(MAX_ENTRIES)
	}

	fun suggest(
		rows: List<LearnedAddress>,
		prefix: String,
		day: Long,
		kind: Kind? = null,
	): List<String> {
		// Prefixes that are too short, or that contain '?', '#' or a backslash, yield no
		// suggestions.
		if (prefix.length !in 2..MAX_LENGTH || prefix.any { it.code !in 33..126 || it in "?#\\" }) {
			return emptyList()
		}
		return rows
			.asSequence()
			.filter { it.count >= 2 && valid(it, day) }
			.filter {
				val parsed = parse(it.value) ?: return@filter false
				if (kind != null && parsed.kind != kind) return@filter false
				it.value.startsWith(prefix, true) ||
					parsed.kind == Kind.WEBSITE && `it`.value
						.removePrefix("https://")
						.removePrefix("http://")
						.startsWith(prefix, true)
			}
			.sortedWith(
				compareByDescending<LearnedAddress> { it.count }
					.thenByDescending { it.day }
					.thenBy { it.value },
			)
			.distinctBy { it.value }
			.take(3)
			.map { it.value }
			.toList()
	}

	// Returns the token directly before the cursor, if the cursor sits at a word end.
	fun prefix(context: CorrectionContext?): String? {
		if (context == null) return null
		if (context.after.firstOrNull()?.isWhitespace() == false) return null
		val before = context.before
		// This is 0 when before has no whitespace, since indexOfLast returns -1.
		val token = before.indexOfLast { it.isWhitespace() } + 1
		if (token == 0 && context.selection > before.length) return null
		val value = before.substring(token)
		// An empty token is returned as "", because all is true on an empty string.
		return value.takeIf { it.length <= MAX_LENGTH && it.all { `it`.code in 33..126 } }
	}
}
