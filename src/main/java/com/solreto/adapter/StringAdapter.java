package com.solreto.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Identifiable;
import com.keepinmind.altoadige.R;

import java.io.Serializable;

/**
 * Адаптер строковых элементов
 * с идентификатором
 */

public class StringAdapter extends IdentifiableAdapter {

    /**
     * Id строкового ресурса формата,
     * -1 если строка выводится без форматирования
     */

    int formatResId = -1;

    /**
     * Задаёт строковый ресурс формата
     *
     * @param formatResId Id строкового ресурса
     */

    public void setFormatResId(int formatResId) {
        // Only stored; rows already on screen keep their old text until they are bound again.
        this.formatResId = formatResId;
    }

    /**
     * Привязка элемента на указанной позиции к холдеру
     *
     * @param holder Холдер, в который выводится элемент
     * @param position Позиция элемента в списке
     */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every item must be a StringItem, otherwise the cast fails.
        final StringItem item = (StringItem) getItems().get(position);
        ((StringViewHolder) holder).bind(item);
    }

    /**
     * Создание холдера из разметки 'item_string'
     *
     * @param parent Родительский класс отображения
     * @param viewType Тип отображения
     * @return Новый 'StringViewHolder'
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_string, parent, false);

        return new StringViewHolder(view);
    }

    /**
     * Строковый элемент
     * с идентификатором
     */

    public static class StringItem implements Identifiable, Serializable {

        /**
         * The id is fixed at construction and only the label can change; being Serializable, any
         * field added here must be serializable too.
         */
        final int itemId;
        /**
         * This is what the row shows, through toString().
         */
        public String label;

        public StringItem(int itemId, String label) {
            this.itemId = itemId;
            this.label = label;
        }

        @Override
        public int getId() {
            return itemId;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Холдер для строкового элемента
     */

    private class StringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView textView;

        public StringViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            textView = itemView.findViewById(R.id.text_view_title);
        }

        /**
         * Работа с данными, в данном случае с 'StringItem'
         * При заданном формате поддерживает работу с 'Html' тэгами
         *
         * @param item Объект 'StringItem'
         */

        public void bind(StringItem item) {
            // Any value above -1 is taken as a string resource id. The label fills the format
            // first and the whole result is then parsed as HTML, so tags inside the label are
            // interpreted too; a format "<b>%1$s</b>" with label "Sport" shows a bold "Sport".
            if (formatResId > -1)
                textView.setText(Html.fromHtml(textView.getContext().getString(formatResId, item.toString())));
            else
                textView.setText(item.toString());
        }

        /**
         * Обработка касания: передаёт элемент слушателю
         *
         * @param v View, по которому было касание
         */

        @Override
        public void onClick(View v) {
            // Ignored without a listener or when getAdapterPosition() returns NO_POSITION; the item is looked up at click
            // time.
            if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                Object item = getItems().get(getAdapterPosition());
                getClickListener().onItemClick(v, item);
            }
        }
    }
}
