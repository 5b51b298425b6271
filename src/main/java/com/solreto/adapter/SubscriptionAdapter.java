package com.solreto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Subscription;
import com.keepinmind.altoadige.R;

/**
 * Адаптер для списка подписок
 */

public class SubscriptionAdapter extends IdentifiableAdapter {

    /**
     * Привязка подписки на указанной позиции к холдеру
     *
     * @param holder Холдер, в который выводится подписка
     * @param position Позиция подписки в списке
     */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every item must be a Subscription; the holder is always a SubscriptionViewHolder since
        // onCreateViewHolder builds only that type.
        final Subscription subscription = (Subscription) getItems().get(position);
        ((SubscriptionViewHolder) holder).bind(subscription);
    }

    /**
     * Создание отображения для подписки
     * из разметки 'item_subscription'
     *
     * @param parent Родительский класс отображения
     * @param viewType Тип отображения
     * @return Новый 'SubscriptionViewHolder'
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to parent here because RecyclerView adds the row itself; parent only
        // supplies the layout params.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_subscription, parent, false);

        return new SubscriptionViewHolder(view);
    }

    /**
     * Холдер для того что бы держать отображения и
     * привязывать данные, получаемые от onBindViewHolder
     */

    private class SubscriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        // Описание и цена подписки
        private TextView descriptionView, priceView;

        public SubscriptionViewHolder(View itemView)
        {
            super(itemView);

            // Прослушка касания всего Holder-а
            itemView.setOnClickListener(this);

            // Поиск отображений по 'id' в 'item_subscription'
            descriptionView = itemView.findViewById(R.id.text_view_description);
            priceView = itemView.findViewById(R.id.text_view_price);
        }

        /**
         * Метод 'bind' принимает в себя подписку,
         * возвращаемую от метода 'onBindViewHolder'
         * и выводит её описание и цену
         *
         * @param subscription Подписка
         */

        public void bind(Subscription subscription)
        {
            // Both texts are shown as the model returns them; no formatting or currency handling
            // happens here.
            descriptionView.setText(subscription.getDescription());
            priceView.setText(subscription.getPrice());
        }

        /**
         * Обработка касания: передаёт элемент слушателю
         *
         * @param v View
         */

        @Override
        public void onClick(View v)
        {
            // Ignored without a listener or when getAdapterPosition() returns NO_POSITION; the item is read from the list
            // when the click arrives.
            if(getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                Object item = getItems().get(getAdapterPosition());
                getClickListener().onItemClick(v, item);
            }
        }
    }
}
