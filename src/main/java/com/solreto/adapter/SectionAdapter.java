package com.solreto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Section;
import com.keepinmind.altoadige.R;

import java.util.Locale;

/**
 * Адаптер для списка секций
 */

public class SectionAdapter extends IdentifiableAdapter {

    /**
     * Привязка секции на указанной позиции к холдеру
     *
     * @param holder Холдер, в который выводится секция
     * @param position Позиция секции в списке
     */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every item must be a Section; the holder is always a SectionViewHolder because
        // onCreateViewHolder builds no other type.
        final Section section = (Section) getItems().get(position);
        ((SectionViewHolder) holder).bind(section);
    }

    /**
     * Создание отображения для секции
     * из разметки 'item_section'
     *
     * @param parent Родительский класс отображения
     * @param viewType Тип отображения
     * @return Новый 'SectionViewHolder'
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout params of item_section apply.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_section, parent, false);

        return new SectionViewHolder(view);
    }

    /**
     * Холдер для того что бы держать отображения и
     * привязывать данные, получаемые от onBindViewHolder
     */

    private class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        // Название секции и диапазон страниц (from - to)
        private TextView titleView, pageView;

        public SectionViewHolder(View itemView)
        {
            super(itemView);

            // Прослушка касания
            itemView.setOnClickListener(this);

            // Поиск отображений по 'id' в 'item_section'
            titleView = itemView.findViewById(R.id.text_view_title);
            pageView = itemView.findViewById(R.id.text_view_page);
        }

        /**
         * Метод 'bind' принимает в себя секцию,
         * возвращаемую от метода 'onBindViewHolder'
         * и выводит её название и страницы
         *
         * @param section Секция
         */

        public void bind(Section section)
        {
            titleView.setText(section.getName());
            // Locale.ENGLISH keeps Western digits whatever the device locale; pages 3 and 12 give
            // "3 - 12".
            pageView.setText(String.format(Locale.ENGLISH, "%d - %d", section.getFromPage(), section.getToPage()));
        }

        /**
         * Обработка касания: передаёт элемент слушателю
         *
         * @param v View
         */

        @Override
        public void onClick(View v)
        {
            // Ignored without a listener or when getAdapterPosition() returns NO_POSITION; the item is read from the list at
            // click time, so it matches the current contents.
            if(getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                Object item = getItems().get(getAdapterPosition());
                getClickListener().onItemClick(v, item);
            }
        }
    }
}
