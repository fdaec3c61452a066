/*
 * Labels a multiselect item with its position as decimal text; for example, position 3 gives "3".
 */
package com.evvavel.sdk.api

import com.evvavel.sdk.ui.recyclerview.MultiselectItem

object MultiselectPositionText : (MultiselectItem) -> CharSequence {
    override fun invoke(item: MultiselectItem): CharSequence = item.position.toString()
}
