/*
 * Computes each train's spread through the view model and drops the trains that give null.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.Train

internal fun loadStatsSpreads(model: TrackerViewModel, trains: List<Train>): List<TrainSpread> =
        trains.mapNotNull { t -> model.trainSpread(t) }
