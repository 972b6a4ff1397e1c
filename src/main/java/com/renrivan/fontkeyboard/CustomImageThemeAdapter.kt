/*
 * Binds one thumbnail per ThemeInfo to a RecyclerView, in list order. Each tap hands the tapped
 * position and ImageView to the one listener stored by setOnItemClick, and a tap before any
 * listener is set does nothing.
 */
package com.renrivan.fontkeyboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class CustomImageThemeAdapter(
    private val themeList: ArrayList<ThemeInfo>,
    private val context: Context
) : RecyclerView.Adapter<CustomImageThemeAdapter.ViewHolder>() {

    private var onItemClick: ((Int, ImageView) -> Unit)? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val themeImage: ImageView = itemView.findViewById(R.id.themeImage)
    }

    fun setOnItemClick(listener: (Int, ImageView) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.theme_item, parent, false))
        // The listener is attached once per holder and reads bindingAdapterPosition at tap time,
        // so a recycled holder reports the item it now shows rather than the one it was created
        // for.
        holder.themeImage.setOnClickListener {
            onItemClick?.invoke(holder.bindingAdapterPosition, holder.themeImage)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.themeImage.setImageResource(themeList[position].image)
    }

    override fun getItemCount(): Int = themeList.size
}
