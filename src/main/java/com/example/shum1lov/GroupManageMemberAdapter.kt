/*
 * Shows a group's users with one button per row that toggles whether each user should be in the
 * group, then reports the difference from the starting membership. update loads the items and
 * rebuilds the owner, base and target id sets, with target starting as a copy of base. Each click
 * toggles an id in the target set, redraws that row and calls onStateChanged. getAddIds and
 * getRemoveIds compare target against base, so callers read them after the user has edited. Owners
 * cannot be toggled and are never reported for removal.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GroupManageMemberAdapter(
    private val onStateChanged: () -> Unit
) : RecyclerView.Adapter<GroupManageMemberAdapter.ViewHolder>() {

    private var items: List<GroupManageMemberItem> = emptyList()
    /**
     * Ids the user wants in the group after editing; update resets it to a copy of baseMemberIds.
     */
    private val targetMemberIds = linkedSetOf<Int>()
    /**
     * Membership as loaded by the last update, the baseline that both diff methods compare
     * against.
     */
    private val baseMemberIds = linkedSetOf<Int>()
    private val ownerIds = linkedSetOf<Int>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAvatar: TextView = view.findViewById(R.id.tvAvatar)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvTag: TextView = view.findViewById(R.id.tvTag)
        val btnMemberAction: Button = view.findViewById(R.id.btnMemberAction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_manage_member, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val userId = item.user.id
        val isTargetMember = targetMemberIds.contains(userId)
        val isOwner = ownerIds.contains(userId)

        holder.tvAvatar.text = item.user.username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        holder.tvName.text = item.user.username
        holder.tvTag.text = item.user.tag?.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty()
        holder.tvTag.visibility = if (holder.tvTag.text.isNotBlank()) View.VISIBLE else View.GONE

        // Ownership takes priority over membership, so an owner row shows the owner label even
        // though its id is in the target set.
        holder.btnMemberAction.text = when {
            isOwner -> holder.itemView.context.getString(R.string.group_role_owner)
            isTargetMember -> holder.itemView.context.getString(R.string.group_member_remove)
            else -> holder.itemView.context.getString(R.string.group_member_add)
        }
        holder.btnMemberAction.isEnabled = !isOwner
        holder.btnMemberAction.alpha = if (isOwner) 0.6f else 1f
        holder.btnMemberAction.setOnClickListener {
            // This guard repeats the disabled state, so an owner id can never enter or leave
            // targetMemberIds through a click.
            if (isOwner) return@setOnClickListener
            if (targetMemberIds.contains(userId)) {
                targetMemberIds.remove(userId)
            } else {
                targetMemberIds.add(userId)
            }
            // Only this row is rebound, which flips its label between add and remove.
            notifyItemChanged(position)
            onStateChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    fun update(newItems: List<GroupManageMemberItem>) {
        items = newItems
        ownerIds.clear()
        ownerIds.addAll(newItems.filter { it.isOwner }.map { it.user.id })
        baseMemberIds.clear()
        baseMemberIds.addAll(newItems.filter { it.isMember }.map { it.user.id })
        targetMemberIds.clear()
        targetMemberIds.addAll(baseMemberIds)
        notifyDataSetChanged()
        onStateChanged()
    }

    /**
     * Example: base {1,2} and target {2,3} give [3], in the order ids were added to the target
     * set.
     */
    fun getAddIds(): List<Int> = targetMemberIds.filter { it !in baseMemberIds }

    /**
     * With base {1,2} and target {2,3} this gives [1]; owner ids are filtered out even if they are
     * missing from the target set.
     */
    fun getRemoveIds(): List<Int> = baseMemberIds.filter { it !in targetMemberIds && it !in ownerIds }
}
