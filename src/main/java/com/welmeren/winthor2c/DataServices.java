/*
 * Reads Schedule entities through JPA: the factory for "thePersistenceUnit" is built when a
 * DataServices is created, and each lookup opens a fresh EntityManager and closes it in finally,
 * so no manager outlives a call.
 */
package com.welmeren.winthor2c;

import com.welmeren.winthor2c.model.Schedule;

import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

public class DataServices {

	private final EntityManagerFactory entityManagerFactory =  Persistence.createEntityManagerFactory("thePersistenceUnit");

	public List<Schedule> getByEntities(String entity) {
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		TypedQuery<Schedule> q = entityManager.createQuery("select s from schedules s where s.entity=:entity",
				Schedule.class);
		q.setParameter("entity", entity);

		try {
			return q.getResultList();
		} finally {
			entityManager.close();
		}
	}

	public Schedule getByID(int id) {
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		TypedQuery<Schedule> q = entityManager.createQuery("select s from schedules s where s.id=:id",
				Schedule.class);
		q.setParameter("id", id);

		try {
			// When no row matches the id, null is returned rather than an exception; when several
			// rows match, only the first is returned.
			if (Objects.nonNull(q.getResultList()) && !q.getResultList().isEmpty())
				return q.getResultList().get(0);
			else
				return null;
		} finally {
			entityManager.close();
		}
	}

}
