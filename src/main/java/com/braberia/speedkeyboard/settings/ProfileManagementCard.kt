/*
 * Builds the settings card for one profile as a vertical stack: a header row with the bold name,
 * an optional Active badge and a 48dp more-options button, then a summary line, a conversion line,
 * a divider and a row of action buttons. Clicks go straight to the onEdit, onUse and onMore
 * lambdas, and onMore receives the button that was tapped. Each interactive view is tagged with
 * the profile id. When text is scaled up, the name row and the action row switch from horizontal
 * to vertical.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.ProfilePresentation
import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * The constructor parameters are not kept as properties, so the card is a snapshot: a change to
 * the profile or to its active flag shows only when a new card is built.
 */
internal class ProfileManagementCard(
    c: Context,
    p: Profile,
    active: Boolean,
    bilingual: Boolean,
    suggestionsEnabled: Boolean,
    onEdit: () -> Unit,
    onUse: () -> Unit,
    onMore: (View) -> Unit,
) : LinearLayout(c) {
    init {
        orientation = VERTICAL
        setPadding(ProfileStyle.dp(c, 18), ProfileStyle.dp(c, 12), ProfileStyle.dp(c, 14), ProfileStyle.dp(c, 10))
        background = ProfileStyle.surface(c)
        // Profile id 3 gives "profile-card:3", the same suffix as the more, edit and use tags
        // below, so every view of one card shares the id.
        tag = "profile-card:${p.id}"

        val header = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            val nameRow = LinearLayout(c).apply {
                // The name and badge stack when fontScale is above 1.3 or the screen is under
                // 360dp wide; for example, fontScale 1.5 on a 400dp screen gives a vertical row.
                val largeText = resources.configuration.fontScale > 1.3f ||
                    resources.configuration.screenWidthDp < 360
                orientation = if (largeText) VERTICAL else HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val nameText = ProfileStyle.text(c, p.name, 18f).apply {
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
                }
                addView(
                    nameText,
                    if (largeText) {
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    } else {
                        // Width 0 with weight 1 lets the name take whatever width the badge
                        // leaves.
                        LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    },
                )
                if (active) {
                    addView(
                        ProfileStyle.active(c),
                        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                            // The margins swap with orientation: a stacked badge gets 5dp above
                            // it, and a side-by-side badge gets 8dp before it.
                            topMargin = if (largeText) ProfileStyle.dp(c, 5) else 0
                            marginStart = if (largeText) 0 else ProfileStyle.dp(c, 8)
                        },
                    )
                }
            }
            // Weight 1 on the name row keeps the more button at its fixed 48dp square at the end
            // of the header.
            addView(nameRow, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            val more = ProfileMoreButton(c).apply {
                contentDescription = InterfaceText.format(c, "More options for %s", p.name)
                tag = "profile-more:${p.id}"
                setOnClickListener { onMore(this) }
            }
            addView(more, LayoutParams(ProfileStyle.dp(c, 48), ProfileStyle.dp(c, 48)))
        }
        addView(header)

        addView(
            ProfileStyle.text(c, ProfilePresentation.summary(p, bilingual, suggestionsEnabled, InterfaceText.language(c)), 14f, ProfileStyle.muted),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = ProfileStyle.dp(c, 6) },
        )
        // The raw value "none" shows a fixed label, and any other value is first mapped by
        // ProfilePresentation.conversionName; both are passed through InterfaceText.text.
        addView(
            ProfileStyle.text(c, InterfaceText.text(c, if (p.conversion == "none") "Conversion off" else ProfilePresentation.conversionName(p.conversion)), 14f, ProfileStyle.muted),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = ProfileStyle.dp(c, 4) },
        )

        addView(
            View(c).apply { setBackgroundColor(Color.rgb(222, 228, 242)) },
            LayoutParams(LayoutParams.MATCH_PARENT, ProfileStyle.dp(c, 1).coerceAtLeast(1)).apply {
                topMargin = ProfileStyle.dp(c, 16)
                bottomMargin = ProfileStyle.dp(c, 5)
            },
        )

        val actions = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Unlike the name row, this row checks only fontScale and not screen width.
            orientation = if (resources.configuration.fontScale > 1.3f) VERTICAL else HORIZONTAL
            addView(
                ProfileStyle.action(c, "Edit profile") { onEdit() }
                    .apply { tag = "profile-edit:${p.id}" },
                if (orientation == VERTICAL) {
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                } else {
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                },
            )
            // Only inactive profiles get Use profile. An active profile in a horizontal row gets a
            // decorative arrow hidden from accessibility, and in a vertical row it gets only Edit.
            if (!active) {
                addView(
                    ProfileStyle.action(c, "Use profile", true) { onUse() }
                        .apply { tag = "profile-use:${p.id}" },
                    LayoutParams(if (orientation == VERTICAL) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
                )
            } else if (orientation == HORIZONTAL) {
                addView(
                    ProfileStyle.text(c, "→", 24f, ProfileStyle.blue)
                        .apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
                )
            }
        }
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
